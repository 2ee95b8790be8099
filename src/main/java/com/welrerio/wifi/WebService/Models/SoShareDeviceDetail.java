/*
 * Pairs the friend's user id with the MAC of the shared device.
 */
package com.welrerio.wifi.WebService.Models;

public class SoShareDeviceDetail {
    public String friendUserID;
    public String macAddress;
}
