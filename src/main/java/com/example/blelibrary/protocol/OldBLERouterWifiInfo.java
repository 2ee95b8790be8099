/*
 * Version-1 form of a scanned network, which transNew copies into the short-named
 * BLERouterWifiInfo.
 */
package com.example.blelibrary.protocol;

/**
 * A network as a version-1 module lists it.
 */
public class OldBLERouterWifiInfo {
    private String ssid;
    private String bssid;
    private int auth;
    private int rssi;

    /**
     * Builds a new object on every call: ssid goes to s, bssid to b, auth to a and rssi to r.
     */
    public BLERouterWifiInfo transNew() {
        BLERouterWifiInfo info = new BLERouterWifiInfo();
        info.setS(ssid);
        info.setB(bssid);
        info.setA(auth);
        info.setR(rssi);
        return info;
    }
}
