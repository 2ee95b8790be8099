/*
 * Read-only holder for an incoming message with no setters or constructor arguments, so type and
 * body stay null unless something outside this class fills the fields.
 */
package com.welrerio.wifi.COMM.mqtt;

import androidx.annotation.Keep;

import java.util.Map;

/**
 * A message received on a device topic: {"type":"device.response"|"device.status","body":{...}}.
 */
@Keep
public class MqttReceiveProtocol {
    private String type;
    private Map<String, Object> body;

    public String getType() {
        return type;
    }

    public Map<String, Object> getBody() {
        return body;
    }
}
