package com.welrerio.wifi.COMM.mqtt.usecase.command;

import androidx.annotation.Keep;

import json.JsonField;

@Keep
public class MqttDeviceStateUpload {
    @JsonField("online")
    private boolean isOnline;
    @JsonField("state")
    private String stateData;
    private String deviceMac;

    public MqttDeviceStateUpload(boolean online, String s, String mac) {
        isOnline = online;
        stateData = s;
        deviceMac = mac;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getStateData() {
        return stateData;
    }

    public boolean isOnline() {
        return isOnline;
    }
}
