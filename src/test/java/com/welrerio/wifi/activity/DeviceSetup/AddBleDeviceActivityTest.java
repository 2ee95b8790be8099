/*
 * Two Robolectric tests drive AddBleDeviceActivity and watch what it starts or shows after it goes
 * away. The first rebuilds the screen, then taps done and destroys it, checking that exactly one
 * WelrerioBleFlutterActivity start is queued. The second lists a module from BleAir and routes
 * RxJava's io work through a single-thread executor that flags each submitted task. It taps the
 * module, waits for the flag, destroys the screen, drains the executor and main looper, and checks
 * that the latest dialog is unchanged. Its finally block removes the scheduler hook and resets
 * BleAir for later tests.
 */
package com.welrerio.wifi.activity.DeviceSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.welrerio.blev2.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.CloudSession;
import com.welrerio.wifi.flutter.WelrerioBleFlutterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.ble.BleAir;
import standin.ble.StandInWifiModule;

/** The BLE add-device screen, as the main screen opens it, and the screen it leaves to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AddBleDeviceActivityTest {

    @Test
    public void rotatingOpensNothingAndDoneOpensTheHomeOnce() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<AddBleDeviceActivity> screen = Robolectric.buildActivity(AddBleDeviceActivity.class).setup();
        // Recreating stands in for a rotation, and a null next start shows that neither creation
        // nor recreation launched anything.
        screen.recreate();
        assertNull(shadowOf(app).getNextStartedActivity());

        screen.get().findViewById(R.id.btn_done).performClick();
        // The click comes before teardown, so the check below also covers any start made while the
        // screen is destroyed.
        screen.pause().stop().destroy();

        assertEquals(WelrerioBleFlutterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes each intent it returns, so this null shows there was only
        // one start.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A module tapped, the screen left while its MAC is checked with the server: no dialog comes after. */
    @Test
    public void leftWhileTheMacIsCheckedShowsNoDialogAfterwards() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Bluetooth, fine location and the GPS provider are turned on before the screen is built
        // at setup.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // a MAC of its own: RouterSetupTest stores its module, and a stored MAC is not listed
        StandInWifiModule module = new StandInWifiModule("AA:BB:CC:00:00:02", "LEDnetWF-test",
                new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x67}, 0x33, 5, 0x33);
        BleAir.get().add(module);
        // the check's request runs on a pool of the test's, to know when it is sent and when it is done
        ExecutorService io = Executors.newSingleThreadExecutor();
        AtomicBoolean sent = new AtomicBoolean();
        // Every io Scheduler becomes one that sets sent before handing the task to io, so draining
        // io later finishes the request.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(task -> {
            sent.set(true);
            io.execute(task);
        }));
        try {
            ActivityController<AddBleDeviceActivity> screen = Robolectric.buildActivity(AddBleDeviceActivity.class).setup();
            BleAir.get().advertiseOnce(app);
            // Idling the main looper delivers the advertisement, so item 0 is present before the
            // click.
            shadowOf(Looper.getMainLooper()).idle();
            ((ListView) screen.get().findViewById(R.id.lv_device_list)).performItemClick(null, 0, 0);
            CloudSession.await(sent::get, 30000);
            // This is whatever dialog is latest while the check is still pending.
            Dialog loading = ShadowDialog.getLatestDialog();
            screen.pause().stop().destroy();
            io.shutdown();
            io.awaitTermination(30, TimeUnit.SECONDS);
            // Shutdown lets the queued request finish within the 30-second wait, and idling then
            // runs any main-thread work it posted.
            shadowOf(Looper.getMainLooper()).idle();
            // Same instance means nothing newer was shown after the screen was destroyed.
            assertSame(loading, ShadowDialog.getLatestDialog());
        } finally {
            // Passing null drops the hook so later tests get the default io scheduler.
            RxJavaPlugins.setIoSchedulerHandler(null);
            BleAir.get().reset();
        }
    }
}
