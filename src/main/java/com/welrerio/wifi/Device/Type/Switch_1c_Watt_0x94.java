/*
 * A Switch_1C_0x93 variant that only changes the protocol type to 148, which is 0x94 in hex, and
 * the type name. Its getMaxChannels override returns the same 4 as the parent.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.ResourceIds4;

public class Switch_1c_Watt_0x94 extends Switch_1C_0x93 {
    public Switch_1c_Watt_0x94(DeviceInfo sLDeviceInfo) {
        super(sLDeviceInfo);
    }

    @Override
    public int getProtocolType() {
        return 148;
    }

    @Override
    public int getMaxChannels() {
        return 4;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.switch1cWattTypeName);
    }

    protected void refresh() {
        throw new AbstractMethodError();
    }
}
