/*
 * Holds an SSID and password pair, both fixed at construction and returned exactly as given.
 */
package com.example.blelibrary.protocol;

/**
 * The router the module should join.
 */
public class ConfigRouterParam {
    private final String ssid;
    private final String password;

    public ConfigRouterParam(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }
}
