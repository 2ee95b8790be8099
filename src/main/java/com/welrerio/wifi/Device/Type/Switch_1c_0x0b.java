/*
 * Takes everything from Socket_1c_0x97, including its channel limit of 3 and its socket type name.
 * It switches the model name and icon back to the switch ones and reports protocol 11, which is
 * 0x0b in hex.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

public class Switch_1c_0x0b extends Socket_1c_0x97 {
    public Switch_1c_0x0b(DeviceInfo sLDeviceInfo) {
        super(sLDeviceInfo);
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.switchModelName) + " ";
    }

    @Override
    public int getProtocolType() {
        return 11;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.switchIcon;
    }

    protected void refresh() {
        throw new AbstractMethodError();
    }
}
