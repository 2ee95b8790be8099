/*
 * Carries a bound device's identity, firmware, time-zone offsets and router state as public
 * fields. Until set, they default to zero, false or null.
 */
package com.welrerio.wifi.WebService.Models;

/**
 * A device bound to the account, as sent to bindToMeWithModel and returned by
 * getMyBindDevicesAndState. Offsets are in seconds.
 */
public class SOModuleItem {
    public String macAddress;
    public String moduleID;
    public int deviceType;
    public int ledVersionNum;
    public String deviceName;
    public String firmwareVer;
    public String timeZoneID;
    public int rawOffset;
    public int dstOffset;
    public boolean isOnline;
    public String localIP;
    public String routerSSID;
    public int routerRssi;
}
