/*
 * Describes a colour-temperature bulb type by fixed answers to the base-class queries: protocol
 * type 82, two channels, state not persistent, reported online, a single mode entry and the bulb
 * tab page. Its light behaviour comes from CCTDeviceInfo.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.CCTDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

import app.device.ColorTempCapable;
import app.device.CctCapable;

public class Bulb_CCT_0x52 extends CCTDeviceInfo implements CctCapable, ColorTempCapable {
    @Override
    public int getSupportedFlags() {
        return 536870912;
    }

    @Override
    public int getMaxChannels() {
        return 2;
    }

    @Override
    public int getChannelCount() {
        // Returns the shared ResourceIds.bulb value, the same as the other bulb types, not a count
        // computed here.
        return ResourceIds.bulb;
    }

    @Override
    public int getProtocolType() {
        return 82;
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.model_bulb);
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.type_bulb_cct);
    }

    @Override
    public ArrayList getModeList() {
        ArrayList<ListValueItem> list = new ArrayList<>();
        // A fresh list on each call, holding one entry with value 4 and its label.
        list.add(new ListValueItem(4, App.getInstance().getString(ResourceIds4.mode_item_4)));
        return list;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForBulb.class;
    }

    @Override
    public ArrayList getItems(boolean isHistory) {
        // Returns null rather than an empty list, so callers must cope with null for this type.
        return null;
    }

    public Bulb_CCT_0x52(DeviceInfo d) {
        super(d);
    }
}
