/*
 * Drives the firmware-update row of DeviceInfoActivity end to end under Robolectric. Each test
 * starts a CloudServer through CloudSession and builds a StandInPair of two controllers, and
 * tearDown stops both after every test. The upgrade helper opens the info screen for one device,
 * clicks the row and returns the screen it started. The first test follows the local path into
 * OTAActivity and the remote path into ZGFlutterOtaActivity. The second checks that the info
 * screen finishes once its device is deleted and another module is found.
 */
package com.welrerio.wifi.activity.DeviceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welrerio.wifi.COMM.StandInPair;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.CloudSession;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoActivity;
import com.welrerio.wifi.flutter.ZGFlutterOtaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.cloud.CloudServer;
import welrerio.wifi.library.model.Module;

/**
 * The firmware update from the device info screen, against the cloud stand-in's
 * firmware table and two stand-in controllers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FirmwareUpdateTest {
    /**
     * The same constant seeds the cloud's firmware table and is the value the test waits for in
     * device 0's note, so a match proves the new image arrived.
     */
    private static final String NEW_FIRMWARE = "33_12_20240601";
    private CloudServer cloud;
    private StandInPair pair;

    @After
    public void tearDown() throws Exception {
        // pair is still null when a test throws before constructing it, hence the check.
        if (pair != null) pair.stop();
        cloud.stop();
    }

    /** Taps the upgrade row of the device's info screen and returns the screen it starts. */
    private static Intent upgrade(BaseDeviceInfo device) {
        // setup() takes the activity through create, start and resume, so the upgrade row exists
        // and its click listener is set before the click.
        Activity info = Robolectric.buildActivity(DeviceInfoActivity.class,
                new Intent(App.getInstance(), DeviceInfoActivity.class).putExtra("BaseDeviceInfo", device)).setup().get();
        info.findViewById(ResIds.layout_upgrade).performClick();
        // The next screen may start only after asynchronous work, so the wait uses peek, which
        // leaves the intent queued; getNextStartedActivity then takes it off.
        StandInPair.await(() -> shadowOf(info).peekNextStartedActivity() != null);
        return shadowOf(info).getNextStartedActivity();
    }

    @Test
    public void localUpdateReachesTheNewVersionAndRemoteUpdateNamesTheDevice() throws Exception {
        cloud = CloudSession.start("127.0.0.1", 1883);
        CloudSession.registerAndLogIn("ota14@example.com", "secret14");
        // Registered before any screen is built, so the update check made from the info screen
        // finds this entry.
        cloud.setFirmware(0x33, 12, NEW_FIRMWARE, "Fixes");
        pair = new StandInPair(0x33, 0x33);

        Intent local = upgrade(pair.device(0));
        assertEquals(OTAActivity.class.getName(), local.getComponent().getClassName());
        // Building OTAActivity from the exact intent the info screen started is what runs the
        // local update; nothing more is tapped.
        Robolectric.buildActivity(OTAActivity.class, local).setup();
        // the module answers AT+UPURL, restarts on the new image, and AT+LVER then reports it
        StandInPair.await(() -> NEW_FIRMWARE.equals(pair.device(0).getNote()));

        // a module the cloud reports online, on a remote-update capable version (series 4, 11)
        BaseDeviceInfo remote = pair.device(1);
        remote.getDeviceInfo().setModuleType("AK001-ZJ24111");
        remote.setRemoteStatus(BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine);
        // The same helper now reaches the remote branch because the module type and the online
        // status were changed just above.
        Intent remoteOta = upgrade(remote);
        assertEquals(ZGFlutterOtaActivity.class.getName(), remoteOta.getComponent().getClassName());
        // The remote update screen identifies the device by its MAC, passed as the deviceId extra.
        assertEquals(remote.getMacAddress(), remoteOta.getStringExtra("deviceId"));
    }

    @Test
    public void infoScreenClosesWhenItsDeviceIsDeleted() throws Exception {
        cloud = CloudSession.start("127.0.0.1", 1883);
        // No login here: only the deletion and the later rediscovery matter to this test.
        pair = new StandInPair(0x33, 0x33);
        BaseDeviceInfo device = pair.device(0);
        Activity info = Robolectric.buildActivity(DeviceInfoActivity.class,
                new Intent(App.getInstance(), DeviceInfoActivity.class).putExtra("BaseDeviceInfo", device)).setup().get();

        // deleted as the device list deletes it, then the other light is found on the LAN again
        pair.manager.deleteDevice(device);
        // Its MAC, address and module id are copied from the pair's second controller, so the
        // manager treats it as that controller found again.
        Module other = new Module();
        other.setMacAddress(pair.devices[1].getMacAddress());
        other.setIp(pair.devices[1].getBindAddress());
        other.setModuleId(pair.devices[1].getModuleId());
        pair.manager.onFoundModule(null, other);
        // The check follows onFoundModule with no wait, so the info screen must start finishing
        // within that call.
        assertTrue(info.isFinishing());
    }
}
