package app.mqtt3;

/**
 * MQTT消息订阅事件类
 * 用于表示订阅MQTT消息的事件
 */
public class SubscribeEvent {
    // 空类，表示订阅事件
}
