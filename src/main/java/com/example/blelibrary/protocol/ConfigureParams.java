/*
 * Holds a set of router settings that is Serializable and unchanged after construction, plus a
 * lookup from auth code to its name.
 */
package com.example.blelibrary.protocol;

import java.io.Serializable;

/**
 * Router settings for a version-1 module: the SSID as raw bytes, the password and the auth mode.
 */
public class ConfigureParams implements Serializable {
    /**
     * Kept as bytes so an SSID that is not valid text passes through unchanged; the array is
     * stored as given, not copied, so later changes to it show here.
     */
    private final byte[] ssid;
    private final String password;
    private final int auth;

    public ConfigureParams(byte[] ssid, String password, int auth) {
        this.ssid = ssid;
        this.password = password;
        this.auth = auth;
    }

    public byte[] getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public int getAuth() {
        return auth;
    }

    /**
     * The auth mode's name: 0 open, 1 WEP, 2 WPA, 3 WPA2, 4 WPA/WPA2.
     */
    public static String getCapabilities(int auth) {
        // Example: 3 gives "WPA2"; any code outside 0-4, such as 7, gives "UNKNOWN".
        switch (auth) {
            case 0:
                return "OPEN";
            case 1:
                return "WEP";
            case 2:
                return "WPA";
            case 3:
                return "WPA2";
            case 4:
                return "WPA/WPA2";
            default:
                return "UNKNOWN";
        }
    }
}
