/*
 * A read-only view of a light's Wi-Fi report: MAC, SSID, IP address, signal strength and uptime,
 * with getters and no setters.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * What a light reports of its Wi-Fi side on cmd 7 (JSON); handed to Flutter as JSON.
 * time is the seconds since it powered up; above 300 it no longer takes provisioning.
 */
public class WifiNetworkInfo {

    private String mac;
    private String ssid;
    private String ip;
    private int rssi;
    /**
     * Compare this with 300 to tell whether the light still takes provisioning.
     */
    private int time;

    public String getMac() {
        return mac;
    }

    public String getSsid() {
        return ssid;
    }

    public String getIp() {
        return ip;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTime() {
        return time;
    }
}
