/*
 * Follows the BLE timer flow from the app's start. A light joins BleAir, the app and
 * ConnectionManager are initialised, and WelrerioBleFlutterActivity receives device data and
 * starts control through its BleAppConfigPlugin channels. Once the control handler reports the
 * light, Dart's jumpPlatformPage with page_set_timer starts ActivityCMDTimerList. An editor opened
 * with that same intent saves a timer, and a second list page built from the intent must then show
 * one row. timerPage waits for the load's dialog to close before any page is inspected.
 */
package com.welrerio.wifi.flutter.bean.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.wifi.ActivityCMDTimerEditor;
import com.welrerio.wifi.ActivityCMDTimerList;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.StandInPair;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.flutter.WelrerioBleFlutterActivity;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.StandardMessageCodec;
import standin.ble.BleAir;
import standin.ble.StandInAdvertiserShadow;
import standin.ble.StandInLight;

/** The BLE timer page, opened by Dart from the BLE home, loads and saves a light's timers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = StandInAdvertiserShadow.class)
public class BleTimersTest {

    @After
    public void tearDown() {
        // Destroying BleDataSource and resetting BleAir keep this test's worker and light from
        // reaching other tests.
        BleDataSource.getInstance().destroy();
        BleAir.get().reset();
    }

    /** The timer page as a finished load leaves it: the list, or a failure dialog over it. */
    private static ActivityCMDTimerList timerPage(Intent intent) {
        ActivityCMDTimerList page = Robolectric.buildActivity(ActivityCMDTimerList.class, intent).setup().get();
        // The page is returned only after its latest dialog stops showing, whether the load ended
        // on the list or on a failure dialog.
        StandInPair.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return page;
    }

    @Test
    public void timersWrittenFromThePageComeBackFromTheLight() throws Exception {
        // Bluetooth must be on and BleAir empty before the light is added and the app starts.
        BluetoothAdapter.getDefaultAdapter().enable();
        BleAir.get().reset();
        StandInLight light = new StandInLight("AA:BB:CC:00:00:01", "Light-01",
                new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, 5, 0x44, 3, 0x33);
        BleAir.get().add(light);
        // what the app does once its consent is given, then the BLE home
        App.getInstance().initApp();
        ConnectionManager.createConnectionManager(null);
        WelrerioBleFlutterActivity home = Robolectric.buildActivity(WelrerioBleFlutterActivity.class).setup().get();
        DartSide dart = home.getFlutterEngine().getDartExecutor().getDartSide();
        Map<String, Object> appData = new HashMap<>();
        // productId and deviceType match the deviceType sent in the timer page's data below.
        appData.put("appDataJson", "{\"devices\":[{\"id\":\"1\",\"mac\":\"" + light.getMacAddress()
                + "\",\"name\":\"Light\",\"entityType\":\"BLE\",\"productId\":68,\"deviceType\":68}],\"groups\":[]}");
        dart.send("dev.flutter.pigeon.BleAppConfigPlugin.refreshAppData", StandardMessageCodec.INSTANCE, appData).join();
        dart.send("dev.flutter.pigeon.BleAppConfigPlugin.startControlHandle", StandardMessageCodec.INSTANCE, null).join();
        // Each poll advertises once so the control handler can find the light, then checks whether
        // updateDevice reports its mac.
        StandInPair.await(() -> {
            BleAir.get().advertiseOnce(App.getInstance());
            BaseDevice seen = BleDataSource.getInstance().getBleWorker().updateDevice.getValue();
            return seen != null && light.getMacAddress().equals(seen.getMacAddress());
        });

        // The data names the light's mac as the only device, with the same deviceType as the app
        // data.
        Messages.PlatformPageMessage page = new Messages.PlatformPageMessage.Builder().setAction("page_set_timer")
                .setData("{\"deviceMacList\":[\"" + light.getMacAddress() + "\"],\"wiringType\":0,\"deviceType\":68,\"deviceTitle\":\"Light\"}").build();
        dart.send("dev.flutter.pigeon.flutter_control_pages.LedWifiAppApi.jumpPlatformPage",
                Messages.LedWifiAppApi.getCodec(), Collections.singletonList(page)).join();
        // The started intent is kept so the list, the editor and the second list all open with the
        // same extras.
        Intent timers = shadowOf(home).getNextStartedActivity();
        ActivityCMDTimerList list = timerPage(timers);
        assertTrue(list.findViewById(ResIds.d1).isShown());

        // Copying the intent keeps its extras, such as the mac list, and only retargets it to the
        // editor.
        Intent add = new Intent(timers).setClass(App.getInstance(), ActivityCMDTimerEditor.class);
        ActivityCMDTimerEditor editor = Robolectric.buildActivity(ActivityCMDTimerEditor.class, add).setup().get();
        editor.findViewById(ViewIds.timerSaveButton).performClick();
        // The reload below must read the timers after the save, so it waits until the editor is
        // finishing.
        StandInPair.await(editor::isFinishing);

        // A fresh page loads the timers from the light again, so its single row is the timer the
        // editor saved.
        ListView rows = timerPage(timers).findViewById(ResIds.c1);
        assertEquals(1, rows.getAdapter().getCount());
    }
}
