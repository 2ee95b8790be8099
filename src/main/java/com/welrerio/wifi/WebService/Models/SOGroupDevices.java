/*
 * Models one group membership reported by the cloud and converts it into a local GroupDevice row.
 */
package com.welrerio.wifi.WebService.Models;

import java.util.Date;

import app.model2.GroupDevice;

/**
 * A device in a cloud group.
 */
public class SOGroupDevices {
    public String uniID;
    public String groupUniID;
    public String macAddress;
    public String userID;
    public Date recDate;

    /**
     * The local row keeps the group's uniID in its name, as GroupDeviceDao stores it.
     */
    public GroupDevice toGroupDevice() {
        // Only uniID, the MAC and the group id are carried over; userID and recDate are not copied
        // into the row.
        GroupDevice device = new GroupDevice();
        device.setUniId(uniID);
        device.setMacAddress(macAddress);
        device.setName(groupUniID);
        return device;
    }
}
