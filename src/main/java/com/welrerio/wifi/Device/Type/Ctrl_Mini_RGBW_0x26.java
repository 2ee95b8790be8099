/*
 * Reuses the 0x06 RGBW controller with protocol type 38 and a wiring type fixed at 4, whatever the
 * stored wiring nibble holds.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Data.model.DeviceInfo;

public class Ctrl_Mini_RGBW_0x26 extends Ctrl_Mini_RGBW_0x06 {
    public Ctrl_Mini_RGBW_0x26(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public int getProtocolType() {
        return 38;
    }

    @Override
    public int getWiringType() {
        return 4;
    }
}
