/*
 * Snapshot of one device's online flag, state string and MAC, which Gson maps to the keys online,
 * state and deviceMac; all three are set once in the constructor and are only read afterward.
 */
package com.welrerio.wifi.COMM.mqtt.usecase.command;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class MqttDeviceStateUpload {
    @SerializedName("online")
    private boolean isOnline;
    @SerializedName("state")
    private String stateData;
    private String deviceMac;

    public MqttDeviceStateUpload(boolean online, String state, String mac) {
        isOnline = online;
        stateData = state;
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
