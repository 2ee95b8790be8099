/*
 * Device reply holding a hex payload and a device MAC. Gson reads the payload from the key value,
 * while deviceMac keeps its field name and, unlike hex, can be replaced later through
 * setDeviceMac.
 */
package com.welrerio.wifi.COMM.mqtt.usecase.command;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class MqttDeviceResponse {
    public MqttDeviceResponse(String data, String mac) {
        hex = data;
        deviceMac = mac;
    }

    @SerializedName("value")
    private String hex;
    private String deviceMac;

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getHex() {
        return hex;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }
}
