/*
 * Wraps a Paho MqttException in a checked exception of its own type and keeps it as the cause.
 */
package com.welrerio.wifi.mqtt.execption;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * A failed connect; the proxy drops its client on this type so the next login info builds a new one.
 */
public class MqttConnectException extends Exception {
    public MqttConnectException(MqttException cause) {
        super(cause);
    }
}
