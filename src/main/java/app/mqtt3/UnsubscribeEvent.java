package app.mqtt3;

/**
 * MQTT取消订阅事件类
 * 用于表示取消订阅MQTT消息的事件
 */
public class UnsubscribeEvent {
    // 空类，表示取消订阅事件
}
