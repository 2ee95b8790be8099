package com.welrerio.wifi.COMM;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;

import stub.device.LedControllerStandIn;

/** For the tests: the stand-in LED controller on 127.0.0.2 and a device record pointing at it. */
public final class StandInDevice {
    public static final String ADDRESS = "127.0.0.2";

    private StandInDevice() {
    }

    /** Framed (version 10) unless a legacy version below 7 is given. */
    public static LedControllerStandIn start(int ledVersion) throws Exception {
        // 5577 is the TCP port that the command tests check with LedCommandClient.isAvailable.
        LedControllerStandIn device = new LedControllerStandIn(ADDRESS, 48899, 5577);
        device.setIdentity("ACCF23000001", "AK001-ZJ21411", 0x33, ledVersion);
        device.start();
        return device;
    }

    public static BaseDeviceInfo deviceFor(LedControllerStandIn standIn, int ledVersion) {
        BaseDeviceInfo device = DeviceFactory.createDevice(0x33, null);
        device.setMacAddress(standIn.getMacAddress());
        device.setModuleId(standIn.getModuleId());
        device.setLedVersion(ledVersion);
        device.setAlias(ADDRESS);
        return device;
    }
}
