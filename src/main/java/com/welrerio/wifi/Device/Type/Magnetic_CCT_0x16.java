/*
 * Describes one kind of colour-temperature device to the rest of the app by answering fixed
 * queries inherited from CCTDeviceInfo. Display strings come from App string resources, and
 * protocol type, flags and channel limits are constants. State handling stays in the base class,
 * so each query returns the same answer whatever DeviceInfo was passed to the constructor.
 */
package com.welrerio.wifi.Device.Type;

import app.device.ColorTempCapable;
import app.device.CctCapable;
import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.CCTDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

public class Magnetic_CCT_0x16 extends CCTDeviceInfo implements CctCapable, ColorTempCapable {
    public Magnetic_CCT_0x16(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.magneticModelName);
    }

    @Override
    public int getProtocolType() {
        // Protocol number 22, which is 0x16 in hex.
        return 22;
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public int getChannelCount() {
        // Returns the ResourceIds.magneticIcon resource id.
        return ResourceIds.magneticIcon;
    }

    @Override
    public int getSupportedFlags() {
        // 536870912 is 1 << 29, a single set bit; TableLamp_CCT_0x1C returns the same value.
        return 536870912;
    }

    @Override
    public int getMaxChannels() {
        return 2;
    }

    @Override
    public ArrayList getModeList() {
        ArrayList modes = new ArrayList();
        // Only one mode: id 4, paired with the localized CCT mode name.
        modes.add(new ListValueItem(4, App.getInstance().getString(ResourceIds4.cctModeName)));
        return modes;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForBulb.class;
    }

    @Override
    public ArrayList getItems(boolean mixedKinds) {
        // Callers get null here, not an empty list.
        return null;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.magneticCctTypeName);
    }

    @Override
    public boolean isOnline() {
        return true;
    }
}
