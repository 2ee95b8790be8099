/*
 * Runs the two ways of joining a controller to the home router, each from the intent its caller
 * builds and ending at the router-check screen. The phone's Wi-Fi state and scan results come from
 * Robolectric's WifiManager shadow, set by phoneOn and the AP test. waitFor pumps the main looper
 * while real sockets and BLE traffic progress, and answerInput fills the password dialog. The AP
 * test runs the AT exchange with a LedControllerStandIn. The BLE test connects a StandInWifiModule
 * through DeviceConnectionRegistry, picks its router, then waits until the same module is found on
 * the LAN.
 */
package com.welrerio.wifi.activity.DeviceSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.example.blelibrary.scan.LEDNetWFDevice;
import com.welrerio.blev2.R;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.activity.DeviceSetup.ble.ActivitySettingConnectRouterForBle;
import com.welrerio.wifi.activity.DeviceSetup.ble.ActivitySetupRouterCheckForBle;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleService;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionRegistry;
import com.welrerio.wifi.COMM.StandInDevice;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.bug.ConnectRemoteErrorBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.user.AppSettings;
import standin.ble.StandInWifiModule;
import stub.device.LedControllerStandIn;

/** A device put on the router, in AP mode (AT commands) and over BLE. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class RouterSetupTest {

    /** The phone on the Wi-Fi network ssid, at 127.0.0.1. */
    static void phoneOn(String ssid) throws Exception {
        // Robolectric's WifiManager reports this WifiInfo as the current connection, so code that
        // reads the SSID or IP sees this network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Runs the main looper, its clock kept with the real one, until done holds: replies and retries come on it. */
    static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        // The 1000L keeps the product a long. Each round sleeps 20 ms of real time and then moves
        // the paused looper clock on by the same 20 ms, so delayed posts fire as real replies
        // arrive; 10 seconds gives about 500 rounds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked once more after the loop, so a timeout fails with this message instead of
        // returning quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Types text into the latest input dialog and taps OK. */
    static void answerInput(String text) {
        // Assumes the latest dialog's custom view is the EditText itself; any other view type
        // fails the cast.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK handler posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void apModeSetupReachesRouterCheck() throws Exception {
        // The device starts first and is stopped in finally, so its listener never outlives the
        // test, even when an assertion fails.
        LedControllerStandIn device = StandInDevice.start(10);
        try {
            phoneOn("LEDnet-test");
            ScanResult router = new ScanResult();
            router.SSID = "HomeNet";
            router.BSSID = "00:11:22:33:44:55";
            router.capabilities = "[WPA2-PSK-CCMP][ESS]";
            router.frequency = 2437;
            router.level = -50;
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            // A single secured router in the scan, so the list holds one router entry.
            shadowOf(wifi).setScanResults(Collections.singletonList(router));

            // as AddDeviceActivity.openSetupConnectRouter opens it
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySetupConnectRouter.class)
                    .putExtra("BaseDeviceInfo", StandInDevice.deviceFor(device, 10))
                    .putExtra("FromSSID", "LEDnet-test")
                    .putExtra("MAC_ID", device.getMacAddress())
                    .putExtra("FirmwareVer", "0A_" + device.getModuleId())
                    .putExtra("ConnectionError", new ConnectRemoteErrorBean());
            ActivitySetupConnectRouter activity = Robolectric.buildActivity(ActivitySetupConnectRouter.class, intent).setup().get();
            ExpandableListView list = activity.findViewById(R.id.wifi_list);
            // Flat position 1 is the row after group 0's header, so it is the first router under
            // it.
            list.performItemClick(null, 1, 0);
            answerInput("secret123");

            // The AT exchange with the device runs on sockets and the looper, so the router check
            // starts only after up to 10 seconds of pumping.
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(ActivitySetupRouterCheck.class.getName(), next.getComponent().getClassName());
            // The password typed into the dialog travels on as the ToRouterPassword extra.
            assertEquals("secret123", next.getStringExtra("ToRouterPassword"));
        } finally {
            device.stop();
        }
    }

    @Test
    public void bleAssistedSetupJoinsTheModuleToTheRouter() throws Exception {
        // The adapter must report itself enabled before the BLE connection is attempted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInWifiModule module = new StandInWifiModule("AA:BB:CC:00:00:01", "LEDnetWF-test",
                new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, 0x33, 5, 0x33);
        // The module knows one router with this password; the list count of 1 and the joined SSID
        // below both come from it.
        module.addRouter("HomeNet", "secret123");
        // the module on the router, as the phone's LAN scan finds it there
        LedControllerStandIn onRouter = new LedControllerStandIn(StandInDevice.ADDRESS, 48899, 5577)
                .setIdentity(module.getMacAddress(), "AK001-ZJ2145", 0x33, 10);
        LEDNetWFDevice found = new LEDNetWFDevice();
        found.setDevice(module.getDevice());
        found.setMacAddress(module.getMacAddress());
        found.setDeviceName("LEDnetWF-test");
        found.setProductId(0x33);
        found.setBleVersion(5);
        BleWifiInfo ble = new BleWifiInfo(found);
        onRouter.start();
        try {
            phoneOn("HomeNet");
            // Stored before the setup screens are built, so they read it when they start.
            AppSettings.getInstance().putBoolean("SAVE_LocalOnly_MODE", true);
            // connected as AddDeviceActivity.connectBleDevice does, then opened as openBleConnectRouter does
            AtomicBoolean connected = new AtomicBoolean();
            // Connecting through the registry before the screen exists leaves an open connection
            // for this device; closeDevice in finally closes it.
            BleService service = DeviceConnectionRegistry.getOrCreateConnection(ble.toLEDNetWFDevice());
            // The listener gets the result as an Object, so it is cast to Boolean.
            service.setListener(ok -> {
                connected.set((Boolean) ok);
                return true;
            });
            service.connect();
            waitFor(connected::get, 10);
            // Built for the same product id as the module, with its MAC and module type, as the
            // setup screens expect.
            BaseDeviceInfo device = DeviceFactory.createDevice(0x33, null);
            device.setMacAddress(module.getMacAddress());
            device.setModuleType("AK001-ZJ2145");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySettingConnectRouterForBle.class)
                    .putExtra("configDevice", ble)
                    .putExtra("BaseDeviceInfo", device)
                    .putExtra("FromSSID", "LEDnetWF-test")
                    .putExtra("MAC_ID", module.getMacAddress())
                    .putExtra("ConnectionError", new ConnectRemoteErrorBean());
            ActivitySettingConnectRouterForBle routers = Robolectric.buildActivity(ActivitySettingConnectRouterForBle.class, intent).setup().get();
            ExpandableListView list = routers.findViewById(R.id.a_setup_connect_listView);
            // The router list reaches the screen over BLE, so the test waits until group 0 holds
            // the single HomeNet entry before clicking.
            waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1, 10);
            list.performItemClick(null, 1, 0);
            answerInput("secret123");

            // Taken without a wait because answering the dialog starts the check screen within
            // that click.
            Intent toCheck = shadowOf(routers).getNextStartedActivity();
            ActivitySetupRouterCheckForBle check = Robolectric.buildActivity(ActivitySetupRouterCheckForBle.class, toCheck).setup().get();
            // The longest wait in this class: it covers the join handed over BLE and the check
            // that follows.
            waitFor(() -> shadowOf(check).peekNextStartedActivity() != null, 30);
            assertEquals(ActivitySetupRouterOK.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
            assertEquals("HomeNet", module.getJoinedSsid());
            // The status text shows the finished message as well as the screen moving on to
            // ActivitySetupRouterOK.
            assertEquals(check.getString(R.string.device_setup_finished), ((TextView) check.findViewById(R.id.router_check_status)).getText().toString());
        } finally {
            // Both are released even when an assertion fails, so no open connection or listener
            // leaks into later tests.
            onRouter.stop();
            DeviceConnectionRegistry.closeDevice(found);
        }
    }
}
