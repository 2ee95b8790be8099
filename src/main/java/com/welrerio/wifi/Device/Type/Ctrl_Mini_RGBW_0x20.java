/*
 * Reuses the 0x06 RGBW controller with protocol type 32 and a wiring type fixed at 6, whatever the
 * stored wiring nibble holds.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Data.model.DeviceInfo;

public class Ctrl_Mini_RGBW_0x20 extends Ctrl_Mini_RGBW_0x06 {
    public Ctrl_Mini_RGBW_0x20(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public int getProtocolType() {
        return 32;
    }

    @Override
    public int getWiringType() {
        return 6;
    }
}
