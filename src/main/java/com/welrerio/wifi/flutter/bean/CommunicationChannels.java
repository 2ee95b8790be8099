package com.welrerio.wifi.flutter.bean;

/**
 * The ways a command reaches a device; name() is what Flutter and the senders use.
 */
public enum CommunicationChannels {
    BLE,
    TCP,
    HTTP,
    MQTT,
    BROADCAST_BLUETOOTH
}
