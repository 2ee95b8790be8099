/*
 * Immutable pair of a target device MAC and a hex payload, which Gson writes as mac and value;
 * both are fixed in the constructor and have no setters.
 */
package com.welrerio.wifi.COMM.mqtt.usecase.command;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class MqttCommand {
    @SerializedName("mac")
    private String deviceMac;

    @SerializedName("value")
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
