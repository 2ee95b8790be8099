/*
 * Exercises BleService directly with no screens, in the order the setup flow needs. It connects,
 * reads the module's router list, configures Wi-Fi and waits for the join state, then reads the
 * network report. Every call reports back through callbacks into AtomicReferences, which the local
 * waitFor polls. One error reference is shared by all steps, so a failure at any step ends the
 * next wait at once and fails its assertNull.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.example.blelibrary.protocol.WifiState;
import com.example.blelibrary.scan.LEDNetWFDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.ble.StandInWifiModule;

/**
 * A router's SSID and password handed over BLE to the Wi-Fi module, as the app's setup screens do
 * it: DeviceConnectionRegistry's connection for a JSON-protocol module, its router list, the
 * configure-and-poll of the join state, then the module's network report.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiProvisioningTest {

    /**
     * Unlike RouterSetupTest.waitFor, this one runs only main-looper tasks that are already due
     * and never moves the looper clock. It waits a fixed 30 seconds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void wifiHandedToProvisioningPeer() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInWifiModule module = new StandInWifiModule("AA:BB:CC:00:00:01", "LEDnetWF-test",
                new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, 0x33, 5, 0x33);
        module.addRouter("HomeNet", "secret123");
        LEDNetWFDevice device = new LEDNetWFDevice();
        device.setDevice(module.getDevice());
        device.setMacAddress(module.getMacAddress());
        device.setBleVersion(5);

        BleService service = DeviceConnectionRegistry.getOrCreateConnection(device);
        // null means no answer yet, which lets the wait tell "not answered" apart from a failed
        // connect (false).
        AtomicReference<Boolean> connected = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        service.setListener(ok -> {
            connected.set((Boolean) ok);
            return true;
        });
        service.connect();
        waitFor(() -> connected.get() != null);
        assertTrue(connected.get());

        AtomicReference<List> routers = new AtomicReference<>();
        // The list comes back raw, so the element is cast to BLERouterWifiInfo when it is read.
        service.getRouterWifiList(routers::set, error::set);
        waitFor(() -> routers.get() != null || error.get() != null);
        assertNull(error.get());
        assertEquals("HomeNet", ((BLERouterWifiInfo) routers.get().get(0)).getS());

        AtomicReference<WifiState> state = new AtomicReference<>();
        // The call returns only once the join state is reported; the test then checks that the
        // module itself recorded HomeNet as joined.
        service.configureWifi("HomeNet", "secret123", 0, state::set, error::set);
        waitFor(() -> state.get() != null || error.get() != null);
        assertNull(error.get());
        assertEquals(1, state.get().getState());
        assertEquals("HomeNet", module.getJoinedSsid());

        AtomicReference<WifiNetworkInfo> info = new AtomicReference<>();
        service.getNetworkInfo(info::set, error::set);
        waitFor(() -> info.get() != null || error.get() != null);
        assertNull(error.get());
        // The report must carry the same MAC the module was created with.
        assertEquals(module.getMacAddress(), info.get().getMAC());
        assertEquals(0, info.get().getLANcode());
        // Releases the registry's connection for this device at the end of the test.
        DeviceConnectionRegistry.closeDevice(device);
    }
}
