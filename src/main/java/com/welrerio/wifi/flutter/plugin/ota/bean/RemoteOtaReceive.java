/*
 * Holds one received message in two plain string fields. There are no setters and no constructor
 * arguments, so reflective parsing fills the fields and callers read them through the getters.
 */
package com.welrerio.wifi.flutter.plugin.ota.bean;

/**
 * A message from the device's MQTT topic, read by Gson: its type, and a body kept as a string.
 */
public class RemoteOtaReceive {
    private String type;
    private String body;

    public String getType() {
        return type;
    }

    public String getBody() {
        return body;
    }
}
