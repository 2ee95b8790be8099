/*
 * Describes a colour-temperature controller type, protocol 98. It has the same supported flags,
 * mode list and tab page as Bulb_CCT_0x52, but runs in remote mode with one channel and the
 * controller resource and names. Its light behaviour comes from CCTDeviceInfo.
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

public class Ctrl_CCT_0x62 extends CCTDeviceInfo implements CctCapable, ColorTempCapable {
    @Override
    public int getSupportedFlags() {
        return 536870912;
    }

    @Override
    public boolean isRemoteMode() {
        // Differs from Bulb_CCT_0x52, which does not override this.
        return true;
    }

    @Override
    public int getMaxChannels() {
        return 1;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.controller;
    }

    @Override
    public int getProtocolType() {
        return 98;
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
        return App.getInstance().getString(ResourceIds4.model_controller);
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.type_controller_cct);
    }

    @Override
    public ArrayList getModeList() {
        ArrayList<ListValueItem> list = new ArrayList<>();
        // One entry with value 4, matching the CCT bulb.
        list.add(new ListValueItem(4, App.getInstance().getString(ResourceIds4.mode_item_4)));
        return list;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForBulb.class;
    }

    @Override
    public ArrayList getItems(boolean isHistory) {
        // Returns null rather than a list, as the CCT bulb type does; callers must handle null.
        return null;
    }

    public Ctrl_CCT_0x62(DeviceInfo d) {
        super(d);
    }
}
