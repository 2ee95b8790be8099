package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Data.model.DeviceInfo;

/**
 * Same as the 0x10 light except for protocol type 26, and refresh throws here as well.
 */
public class ChristmasLight_0x1A extends ChristmasLight_0x10 {
    public ChristmasLight_0x1A(DeviceInfo d) {
        super(d);
    }

    @Override
    public int getProtocolType() {
        return 26;
    }

    // refreshing is not implemented for this device type
    protected void refresh() {
        throw new AbstractMethodError();
    }
}
