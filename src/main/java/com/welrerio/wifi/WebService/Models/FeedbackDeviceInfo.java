/*
 * Describes one device in a feedback report through private fields that only have setters. With no
 * getters, nothing in this class reads the values back, so they leave the object only through
 * whatever serialises it.
 */
package com.welrerio.wifi.WebService.Models;

/**
 * One device in a feedback report.
 */
public class FeedbackDeviceInfo {
    private int deviceType;
    private String deviceName;
    private String macAddress;
    private int versionNum;
    /**
     * local and remote are independent flags, so a device can be marked reachable both ways or
     * neither.
     */
    private boolean local;
    private boolean remote;

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setVersionNum(int versionNum) {
        this.versionNum = versionNum;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }
}
