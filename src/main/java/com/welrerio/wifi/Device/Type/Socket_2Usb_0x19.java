/*
 * Extends Socket_1c_0x97 and repeats its model name, icon, channel limit and type name. It differs
 * from that class only in protocol type 25 and in a second channel count of 3 instead of the
 * inherited 1.
 */
package com.welrerio.wifi.Device.Type;

import app.device.ChristmasCapable;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

public class Socket_2Usb_0x19 extends Socket_1c_0x97 implements ChristmasCapable {
    public Socket_2Usb_0x19(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.socketModelName);
    }

    @Override
    public int getProtocolType() {
        return 25;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.socketIcon;
    }

    @Override
    public int getMaxChannels() {
        return 3;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.socketTypeName);
    }

    @Override
    public int getChannelCount2() {
        // Three, overriding the 1 inherited from Switch_1C_0x93.
        return 3;
    }

    protected void refresh() {
        // Throws AbstractMethodError on any call.
        throw new AbstractMethodError();
    }
}
