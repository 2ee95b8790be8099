/*
 * Plain holder for a named device group with its creation date, expanded flag and a raw device
 * list whose element type the class does not check.
 */
package app.model2;

import java.util.ArrayList;
import java.util.Date;

public class DeviceGroup {
    String uniId;
    String name;
    Date createDate;
    public ArrayList devices;
    boolean expanded;

    public ArrayList getDevices() {
        return this.devices;
    }

    public String getName()
    {
        return this.name;
    }
    public Date getCreateDate(){
        return this.createDate;
    }
    public String getUniId() {
        return this.uniId;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setName(String name) {
        this.name = name;
    }
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * Stores the given list itself, so getDevices later returns that same instance; devices stays
     * null until this is called.
     */
    public void setDevices(ArrayList devices) {
        this.devices = devices;
    }



    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

}
