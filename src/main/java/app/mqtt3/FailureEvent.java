package app.mqtt3;

/**
 * MQTT失败事件类
 * 用于表示MQTT连接或操作失败的事件
 */
public class FailureEvent {
    // 空类，表示失败事件
}
