package com.welrerio.wifi.COMM.mqtt.usecase.command;

import androidx.annotation.Keep;

import json.JsonField;

@Keep
public class MqttCommand {
    @JsonField("mac")
    private String deviceMac;

    @JsonField("value")
    private String hex;

    public MqttCommand(String mac, String data){
        deviceMac = mac;
        hex = data;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getHex() {
        return hex;
    }
}
