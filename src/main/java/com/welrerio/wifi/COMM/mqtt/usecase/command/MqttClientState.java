/*
 * Three client states, with no data or behaviour of their own.
 */
package com.welrerio.wifi.COMM.mqtt.usecase.command;

/**
 * State of the MQTT client as seen by the control use case.
 */
public enum MqttClientState {
    Connected,
    Connecting,
    DisConnect
}
