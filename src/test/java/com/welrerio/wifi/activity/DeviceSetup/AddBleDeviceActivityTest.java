package com.welrerio.wifi.activity.DeviceSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.welrerio.blev2.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.flutter.WelrerioBleFlutterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The BLE add-device screen, as the main screen opens it, and the screen it leaves to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AddBleDeviceActivityTest {

    @Test
    public void rotatingOpensNothingAndDoneOpensTheHomeOnce() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<AddBleDeviceActivity> screen = Robolectric.buildActivity(AddBleDeviceActivity.class).setup();
        screen.recreate();
        assertNull(shadowOf(app).getNextStartedActivity());

        screen.get().findViewById(R.id.btn_done).performClick();
        screen.pause().stop().destroy();

        assertEquals(WelrerioBleFlutterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
