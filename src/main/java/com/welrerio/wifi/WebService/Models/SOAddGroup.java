/*
 * Describes a new group by its name, its expanded flag and a device list that starts null.
 */
package com.welrerio.wifi.WebService.Models;

import java.util.List;

public class SOAddGroup {
    public String groupName;
    public boolean expanded;
    public List<String> addGroupDevices;
}
