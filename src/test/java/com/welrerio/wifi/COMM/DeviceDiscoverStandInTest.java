package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.wifi.Common.App;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import common.ApiResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.device.LedControllerStandIn;
import welrerio.wifi.library.model.Module;
import wifi.atcommand.AtCommands;

/**
 * Discovery: a deep scan from the phone at 127.0.0.1 finds the stand-in on 127.0.0.2, and
 * AT queries reach it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class DeviceDiscoverStandInTest {
    private LedControllerStandIn standIn;
    private DeviceDiscover discover;

    @After
    public void tearDown() {
        // The AT test never creates a DeviceDiscover, so discover can still be null here.
        if (discover != null) discover.abort2();
        if (standIn != null) standIn.stop();
    }

    @Test
    public void deepScanFindsTheStandIn() throws Exception {
        standIn = StandInDevice.start(10);
        AtomicReference<Module> found = new AtomicReference<>();
        // 127.0.0.1 as WifiInfo.getIpAddress gives it (low byte first)
        discover = new DeviceDiscover(127 | 1 << 24);
        // Only onFoundModule matters here; each module found overwrites the reference, and the
        // loop below stops once it is non-null.
        discover.setListener(new DeviceDiscover.DiscoverListener() {
            public void onFoundModule(DeviceDiscover d, Module module) {
                found.set(module);
            }

            public void onScanFinished(DeviceDiscover d, HashMap modules) {
            }

            public void onProgressChanged(DeviceDiscover d, int progress) {
            }
        });
        // startDeepScan returns before any reply, so the result is awaited by polling below.
        discover.startDeepScan();
        // the reply is handed over on the main looper: run it while waiting, never block it
        long end = System.currentTimeMillis() + 10000;
        // The loop is bounded at 10 s, so a device that never answers fails at assertNotNull
        // instead of hanging the test.
        while (found.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(found.get());
        assertEquals(StandInDevice.ADDRESS, found.get().getIp());
        assertEquals(standIn.getMacAddress(), found.get().getMacAddress());
    }

    @Test
    public void atQueryReadsModuleMacAndVersion() throws Exception {
        standIn = StandInDevice.start(10);
        // This call is synchronous on the test thread, so no looper idling is needed; code 0 means
        // success, and the message is shown if it is not.
        ApiResult result = AtCommands.getModuleMacAndVersion(StandInDevice.ADDRESS);
        assertEquals(result.getMessage(), 0, result.getCode());
        AtCommands.ModuleInfo info = (AtCommands.ModuleInfo) result.getData();
        assertEquals(standIn.getMacAddress(), info.mac);
        assertEquals("0A_" + standIn.getModuleId(), info.firmwareVersion);
    }
}
