/*
 * Holds one network from the module's scan list in four mutable fields that are set one at a time.
 * OldBLERouterWifiInfo.transNew builds these from the version-1 form, copying field for field.
 */
package com.example.blelibrary.protocol;

import java.io.Serializable;

/**
 * One network the module sees, in the module's short JSON names: s SSID, b BSSID, a security
 * type, r RSSI.
 */
public class BLERouterWifiInfo implements Serializable {
    private String s;
    private String b;
    private int a;
    private int r;

    public String getS() {
        return s;
    }

    public void setS(String s) {
        this.s = s;
    }

    public String getB() {
        return b;
    }

    public void setB(String b) {
        this.b = b;
    }

    public int getA() {
        return a;
    }

    public void setA(int a) {
        this.a = a;
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }
}
