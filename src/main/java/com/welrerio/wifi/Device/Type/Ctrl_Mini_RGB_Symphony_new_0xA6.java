/*
 * Protocol 166 variant of the A3 controller that inherits its tabs and settings screen and exposes
 * a type check that never matches.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;

public class Ctrl_Mini_RGB_Symphony_new_0xA6 extends Ctrl_Mini_RGB_Symphony_new_0xA3 {
    @Override
    public int getProtocolType() {
        return 166;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Returns false for every input, null included. isTypeOf only delegates here, so neither
     * method identifies this type.
     */
    public static boolean matches(BaseDeviceInfo deviceInfo) {
        return false;
    }

    public static boolean isTypeOf(BaseDeviceInfo deviceInfo) {
        return matches(deviceInfo);
    }

    public Ctrl_Mini_RGB_Symphony_new_0xA6(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }
}
