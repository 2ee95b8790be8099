/*
 * Reuses all of Bulb_RGBW_0x44's behaviour and changes only the model name, protocol type 84, the
 * type name string and the online flag.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.ResourceIds4;

public class Downlight_RGBW_0X54 extends Bulb_RGBW_0x44 {
    public Downlight_RGBW_0X54(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.model_downlight);
    }

    @Override
    public int getProtocolType() {
        return 84;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.type_downlight_rgbw);
    }

    @Override
    public boolean isOnline() {
        return false;
    }
}
