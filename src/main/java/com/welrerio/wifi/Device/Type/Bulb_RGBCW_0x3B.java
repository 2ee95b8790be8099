/*
 * Same bulb behaviour as Bulb_RGBCW_R120_0x35, differing only in reporting protocol type 59.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Data.model.DeviceInfo;

public class Bulb_RGBCW_0x3B extends Bulb_RGBCW_R120_0x35 {
    @Override
    public int getProtocolType() {
        return 59;
    }

    public Bulb_RGBCW_0x3B(DeviceInfo d) {
        super(d);
    }
}
