/*
 * Models a cloud group with its member list and maps the group itself to a LocalGroup for the
 * given user.
 */
package com.welrerio.wifi.WebService.Models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model2.LocalGroup;

/**
 * A group as the cloud keeps it, with its devices.
 */
public class SOGroupInfo {
    public String uniID;
    public String groupName;
    public boolean expanded;
    public Date recDate;
    public List<SOGroupDevices> userGroupDevices = new ArrayList<>();

    /**
     * The members in userGroupDevices are not converted here. A missing recDate becomes time 0,
     * and the description is always set to empty.
     */
    public LocalGroup toGroupInfo(String userId) {
        LocalGroup group = new LocalGroup(userId);
        group.setUniId(uniID);
        group.setGroupName(groupName);
        group.setExpanded(expanded);
        group.setRecTime(recDate == null ? 0L : recDate.getTime());
        group.setDescription("");
        return group;
    }
}
