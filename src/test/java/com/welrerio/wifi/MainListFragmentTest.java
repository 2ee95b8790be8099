/*
 * Drives the main activity under Robolectric along two paths from the home screen. In the first, a
 * locally connected symphony light is selected, its popup is confirmed, and the RGB tab screen
 * must start with device type 161. In the second, the connection state is set to 1, the network
 * tip is tapped and the dialog's login button is pressed, and the login screen must start. Each
 * test builds its own activity controller in the shared field, and tearDown destroys it.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_0xa1;
import com.welrerio.wifi.activity.User.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home list: a tap on a device opens its control screen; the account tip. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class MainListFragmentTest {
    private ActivityController<ActivityMain> controller;

    @After
    public void tearDown() {
        // The null check covers a test that fails before it builds its controller.
        if (controller != null) controller.destroy();
    }

    @Test
    public void symphonyWithUnsetModeOpensItsControlAfterTheIcSetting() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        MainListFragment list = (MainListFragment) main.getSupportFragmentManager().findFragmentById(ResIds.contentFrame);
        DeviceInfo info = new DeviceInfo();
        info.setName("ACCF23A10001");
        info.setModuleType("AK001-ZJ21411");
        Ctrl_Mini_RGB_Symphony_0xa1 light = new Ctrl_Mini_RGB_Symphony_0xa1(info);
        // The light is marked as locally connected before it is selected, and the test expects the
        // selection to then show a popup with a confirm button.
        light.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);

        // Calls the adapter's listener directly rather than tapping a row, so no list row for this
        // light has to exist.
        list.adapterListener.onDeviceSelected(light);
        // The popup is read through the application's shadow, because Robolectric records popup
        // windows there.
        View popup = shadowOf(App.getInstance()).getLatestPopupWindow().getContentView();
        popup.findViewById(ViewIds.btn_confirm).performClick();

        Intent control = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityTabForRGB.class.getName(), control.getComponent().getClassName());
        // 161 is 0xa1, the type carried in the light class's name, passed on as the DEVICE_TYPE
        // extra.
        assertEquals(161, control.getIntExtra("DEVICE_TYPE", 0));
    }

    @Test
    public void signInOnTheAccountTipOpensTheLogin() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        // Idling first lets work posted during setup finish before the state changes.
        shadowOf(Looper.getMainLooper()).idle();
        // The state is set directly to 1, and the test expects the tip to then open a dialog that
        // offers login.
        ConnectionManager.getCurrent().setState(1);
        main.findViewById(ViewIds.networkTip).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The login button is found by its text across all three button slots, so the test holds
        // whichever slot the dialog puts it in.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (main.getString(ResIds.loginButton).contentEquals(button.getText())) button.performClick();
        }
        // Idles again so that a start posted from the click handler is recorded before
        // getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing opened", next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
