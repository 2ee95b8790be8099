/*
 * Base switch type on SwitchDeviceInfo that the socket and multi-channel switch types extend. It
 * fixes the protocol, limits, status mode and the ActivityTabForSwitch page, and reports one
 * channel through getChannelCount2. Subclasses change the strings, protocol numbers and channel
 * counts, and the multi-channel ones add per-channel reads and writes of deviceState. It has no
 * modes or items, reports itself offline, and its refresh throws AbstractMethodError.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForSwitch;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.SwitchDeviceInfo;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

public class Switch_1C_0x93 extends SwitchDeviceInfo {
    public Switch_1C_0x93(DeviceInfo sLDeviceInfo) {
        super(sLDeviceInfo);
    }

    @Override
    public String getModelName() {
        // A trailing space is appended to the localized model name; Switch_1c_0x0b does the same.
        return App.getInstance().getString(ResourceIds4.switchModelName) + " ";
    }

    @Override
    public int getProtocolType() {
        // Protocol number 147, which is 0x93 in hex.
        return 147;
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.switchIcon;
    }

    @Override
    public int getSupportedFlags() {
        return 0;
    }

    @Override
    public int getMaxChannels() {
        return 4;
    }

    @Override
    public ArrayList getModeList() {
        // Returns a null mode list, not an empty one.
        return null;
    }

    @Override
    public BaseDeviceInfo.StatusModeType getStatusModeType() {
        return BaseDeviceInfo.StatusModeType.StatusModeType_NONE;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForSwitch.class;
    }

    protected void refresh() {
        throw new AbstractMethodError();
    }

    @Override
    public ArrayList getItems(boolean mixedKinds) {
        return null;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.switch1cTypeName);
    }

    @Override
    public int getChannelCount2() {
        // One channel; Switch_2c_0x95 returns 2 and Switch_4c_0x96 returns 4.
        return 1;
    }

    @Override
    public boolean isOnline() {
        return false;
    }
}
