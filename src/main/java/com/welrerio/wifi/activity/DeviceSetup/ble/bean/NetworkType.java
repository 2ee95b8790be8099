/*
 * Immutable holder for one integer network type, set once in the constructor.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.bean;

/**
 * The network type a version-1 module is asked to switch to.
 */
public class NetworkType {
    private int type;

    public NetworkType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
