/*
 * Pairs a device MAC with its display name; both start null.
 */
package com.welrerio.wifi.WebService.Models;

public class SODeviceNameInfo {
    public String macAddress;
    public String deviceName;
}
