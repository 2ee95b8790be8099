/*
 * Reuses the Bulb_RGBCW_R120_0x35 behaviour for a ceiling light, changing the protocol type to 30,
 * the channel resource and both display names.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

public class CeilingLight_RGBCW_0x1E extends Bulb_RGBCW_R120_0x35 {
    @Override
    public boolean isCustomized() {
        // Same version-11 rule as the parent.
        return isVersionAtLeast11();
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.ceiling_light;
    }

    @Override
    public int getProtocolType() {
        return 30;
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.model_ceiling_light);
    }

    @Override
    public String getDeviceTypeName() {
        // Model name and device type name return the same string for this type.
        return App.getInstance().getString(ResourceIds4.model_ceiling_light);
    }

    public CeilingLight_RGBCW_0x1E(DeviceInfo d) {
        super(d);
    }
}
