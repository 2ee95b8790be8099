package app.mqtt3;

/**
 * MQTT断开连接事件类
 * 用于表示MQTT连接断开的事件
 */
public class DisconnectEvent {
    // 空类，表示断开连接事件
}
