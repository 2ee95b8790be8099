/*
 * Sends one command through BleCommandSender to a type 0x33 device whose MAC has no BLE
 * connection, and checks that the Observable ends in a RuntimeException.
 */
package com.welrerio.wifi.COMM.ble;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.CloudSession;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class BleCommandSenderTest {

    @Test
    public void commandToALightWithNoConnectionEndsInAnError() {
        BaseDeviceInfo device = DeviceFactory.createDevice(0x33, null);
        device.setMacAddress("AA:BB:CC:00:00:09");
        TestObserver<Object> seen = new BleCommandSender(device).sendCommand(1, new byte[]{(byte) 0x81}, 3000, 1).test();
        // The test polls the observer for up to 3000 ms before it checks the error type.
        CloudSession.await(() -> seen.errorCount() > 0, 3000);
        seen.assertError(RuntimeException.class);
    }
}
