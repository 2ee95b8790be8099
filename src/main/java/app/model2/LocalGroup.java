/*
 * Models a user's device group held locally: it filters its device list by connection status and
 * converts itself, with membership read from GroupDeviceDao, into an SOGroupInfo. Every element of
 * devices is cast to BaseDeviceInfo, so the list must hold only that type.
 */
package app.model2;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.SOGroupDevices;
import com.welrerio.wifi.WebService.Models.SOGroupInfo;

import java.util.ArrayList;
import java.util.Date;

import app.dao.GroupDeviceDao;

public class LocalGroup {
    ArrayList devices;
    String uniId;
    String groupName;
    String description;
    long recTime;
    String userId;
    boolean enabled;
    boolean expanded;

    public long getRecTime() {
        return this.recTime;
    }

    public ArrayList getDevices() {
        return this.devices;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Builds a new list on each call, keeping the order of devices; the group's own list is not
     * changed.
     */
    public ArrayList getOnlineDevices() {
        ArrayList onlineDevices = new ArrayList();
        for (Object next : devices) {
            BaseDeviceInfo device = (BaseDeviceInfo) next;
            if (device.isConnected()) {
                onlineDevices.add(device);
            }
        }
        return onlineDevices;
    }

    public String getUniId() {
        return this.uniId;
    }

    public String getUserId() {
        return this.userId;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public boolean hasOnlineDevice() {
        for (Object next : devices) {
            if (((BaseDeviceInfo) next).isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A device counts as ready only when it is connected, has a non-null device state and
     * isStateFlagSet returns false.
     */
    public boolean hasReadyDevice() {
        for (Object next : devices) {
            BaseDeviceInfo device = (BaseDeviceInfo) next;
            if (device.isConnected() && device.getDeviceState() != null && !device.isStateFlagSet()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setRecTime(long recTime_) {
        this.recTime = recTime_;
    }

    /**
     * Copies into the list created by the constructor, so references obtained from getDevices see
     * the new contents; the argument must be a different list, since clear runs before addAll.
     */
    public void setDevices(ArrayList devices) {
        this.devices.clear();
        this.devices.addAll(devices);
    }

    public void setExpanded(boolean expanded_) {
        this.expanded = expanded_;
    }

    public void setGroupName(String groupName_) {
        this.groupName = groupName_;
    }

    public void setDescription(String description_) {
        this.description = description_;
    }

    public void setUniId(String uniId_) {
        this.uniId = uniId_;
    }

    public void setEnabled(boolean enabled_) {
        this.enabled = enabled_;
    }

    public void setUserId(String userId_) {
        this.userId = userId_;
    }

    /**
     * Membership comes from the dao query by uniId, not from devices. Each row becomes one
     * SOGroupDevices carrying this group's uniId, userId and recDate; recTime is read as epoch
     * milliseconds, so a never-set recTime of 0 gives the epoch.
     */
    public SOGroupInfo toServiceInfo(GroupDeviceDao groupDeviceDao) {

        SOGroupInfo info=new SOGroupInfo();
        info.uniID=uniId;
        info.expanded=expanded;
        info.groupName=groupName;
        info.recDate=new Date(recTime);
        info.userGroupDevices=new ArrayList();
        for (Object entry : groupDeviceDao.queryByGroupUuid(uniId)) {
            GroupDevice d =  (GroupDevice) entry;


            SOGroupDevices gd = new SOGroupDevices();
            gd.groupUniID = uniId;
            gd.macAddress = d.macAddress;
            gd.uniID = d.uniId;
            gd.recDate = info.recDate;
            gd.userID = userId;
            info.userGroupDevices.add(gd);
        }

        return info;

    }

    /**
     * Delegates to the one-argument constructor.
     */
    public LocalGroup() {
        this("");
    }

    /**
     * Both constructors create an empty device list and start enabled and expanded; description,
     * groupName and uniId stay null.
     */
    public LocalGroup(String userId_) {

        this.devices = new ArrayList();
        this.userId = userId_;
        this.enabled = true;
        this.expanded = true;
    }
}
