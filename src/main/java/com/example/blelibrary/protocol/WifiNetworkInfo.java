/*
 * Extends NetworkInfo with two read-only fields, Lver and time, that have getters but no setters.
 */
package com.example.blelibrary.protocol;

import com.welrerio.wifi.activity.DeviceSetup.ble.bean.NetworkInfo;

/**
 * The module's network report: NetworkInfo plus its LED firmware version and the seconds since it
 * powered up (above 300 it no longer takes provisioning).
 */
public class WifiNetworkInfo extends NetworkInfo {
    private String Lver;
    private int time;

    public String getLver() {
        return Lver;
    }

    public int getTime() {
        return time;
    }
}
