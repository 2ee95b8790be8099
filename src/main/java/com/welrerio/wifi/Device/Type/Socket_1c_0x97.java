/*
 * Turns the single-channel Switch_1C_0x93 into a socket by replacing its name strings, icon
 * resource, protocol type and channel limit. The mode list, page class, status mode and channel
 * handling are inherited unchanged.
 */
package com.welrerio.wifi.Device.Type;

import app.device.ChristmasCapable;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

public class Socket_1c_0x97 extends Switch_1C_0x93 implements ChristmasCapable {
    public Socket_1c_0x97(DeviceInfo sLDeviceInfo) {
        super(sLDeviceInfo);
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.socketModelName);
    }

    @Override
    public int getProtocolType() {
        // Protocol number 151, which is 0x97 in hex.
        return 151;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.socketIcon;
    }

    @Override
    public int getMaxChannels() {
        // Three, where the parent switch reports four.
        return 3;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.socketTypeName);
    }

    protected void refresh() {
        throw new AbstractMethodError();
    }
}
