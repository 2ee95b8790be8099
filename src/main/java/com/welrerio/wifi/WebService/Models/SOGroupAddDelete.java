/*
 * Both lists start null, so each one must be assigned for the request to add or drop any device.
 */
package com.welrerio.wifi.WebService.Models;

import java.util.List;

/**
 * Body of updateGroupAndDevices: the new name and the MACs to add and to drop. A null list
 * changes nothing.
 */
public class SOGroupAddDelete {
    public String groupUniID;
    public String groupName;
    public List<String> addGroupDevices;
    public List<String> deleteGroupDevices;
}
