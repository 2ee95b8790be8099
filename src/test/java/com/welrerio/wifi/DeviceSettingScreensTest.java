package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.COMM.StandInPair;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.activity.ElectrificationReaction.ElectrificationReactionActivity;
import com.welrerio.wifi.activity.NewSymphony.NewSymphonyActivity;
import com.welrerio.wifi.activity.NewSymphony.SymphonySettingForA3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings screens of two stand-in devices read the device, change it and read the
 * change back; also the power-on reaction screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class DeviceSettingScreensTest {
    /**
     * Assigned by each test before any helper runs; the helpers read MACs and devices from it, so
     * calling them first throws a NullPointerException.
     */
    private StandInPair pair;

    @After
    public void tearDown() throws Exception {
        if (pair != null) pair.stop();
    }

    /** The switch settings screen of the pair, once it has read the power-on states. */
    private ActivitySettingSwitch powerOnScreen() {
        Intent intent = new Intent(App.getInstance(), ActivitySettingSwitch.class);
        intent.putStringArrayListExtra("GROUP_DEVICE_MAC", pair.macs());
        intent.putExtra("DEVICE_TYPE", 0x95);
        ActivitySettingSwitch screen = Robolectric.buildActivity(ActivitySettingSwitch.class, intent).setup().get();
        StandInPair.await(() -> tips(screen).startsWith("\u2460"));
        return screen;
    }

    private static View row(Activity screen) {
        ListView list = screen.findViewById(R.id.list_view);
        // Binds row 0 through the adapter with no recycled view, so every call gives a fresh view
        // of the adapter's current data and not of whatever the ListView last laid out.
        return list.getAdapter().getView(0, null, list);
    }

    private static String tips(Activity screen) {
        // Goes through row() each time, which lets it serve as the polling condition in
        // powerOnScreen.
        return ((TextView) row(screen).findViewById(ViewIds.tv_info_tips)).getText().toString();
    }

    @Test
    public void powerOnStatesAreShownSavedAndReadBack() throws Exception {
        pair = new StandInPair(0x95, 0x95);
        ActivitySettingSwitch screen = powerOnScreen();
        assertEquals("\u2460:Always on, \u2461:Always on", tips(screen));

        row(screen).findViewById(ViewIds.layout_info_container).performClick();
        // Clicking the container shows a popup window, found as the application's latest popup
        // rather than as a dialog of the screen.
        View popup = shadowOf(App.getInstance()).getLatestPopupWindow().getContentView();
        popup.findViewById(ResIds.electrify_first_off).performClick();
        popup.findViewById(ResIds.electrify_second_keep).performClick();
        popup.findViewById(ResIds.electrify_confirm).performClick();
        // The confirm click writes behind a dialog; the write counts as finished once that dialog
        // stops showing.
        StandInPair.await(() -> !ShadowDialog.getLatestDialog().isShowing());

        // A second screen instance reads both devices again, so the new text proves the values
        // came back from the devices and not from the first screen's memory.
        assertEquals("\u2460:Always off, \u2461:Keep last state", tips(powerOnScreen()));
        // offMain runs the blocking query away from the main thread; device(1) is the pair's
        // second device, and key 1 holding ALWAYS_OFF matches the electrify_first_off choice, so
        // the write reached both devices.
        SparseArray<?> other = (SparseArray<?>) StandInPair.offMain(() -> TimerCommands.getTimerSettings(pair.device(1))).getData();
        assertEquals(ActivitySettingSwitch.ElectrifyState.STATE_ALWAYS_OFF, other.get(1));
    }

    /** The power-on reaction screen of the first device, once it has read the device. */
    private ElectrificationReactionActivity reactionScreen() {
        Intent intent = new Intent(App.getInstance(), ElectrificationReactionActivity.class).putExtra("BaseDeviceInfo", pair.device(0));
        ElectrificationReactionActivity screen = Robolectric.buildActivity(ElectrificationReactionActivity.class, intent).setup().get();
        // The screen is ready once its dialog stops showing after the device read.
        StandInPair.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    @Test
    public void powerOnReactionIsSavedAndReadBack() throws Exception {
        pair = new StandInPair(0x33, 0x33);
        ElectrificationReactionActivity screen = reactionScreen();
        assertEquals(View.GONE, screen.findViewById(ResIds.settings_panel).getVisibility());
        screen.findViewById(ResIds.mode_on_item).performClick();
        screen.findViewById(ResIds.switch_row).performClick();
        screen.findViewById(ResIds.save_text).performClick();
        StandInPair.await(() -> !ShadowDialog.getLatestDialog().isShowing());

        // The new instance reads device 0 afresh, so a visible panel and a checked switch show
        // that the mode and the switch state were both stored.
        ElectrificationReactionActivity again = reactionScreen();
        assertEquals(View.VISIBLE, again.findViewById(ResIds.settings_panel).getVisibility());
        assertTrue(((Switch) again.findViewById(ResIds.power_switch)).isChecked());
    }

    /** Opens a symphony settings screen on one device and waits for the device's settings. */
    private static Activity symphony(Class<? extends Activity> page, String mac) {
        Activity screen = Robolectric.buildActivity(page, new Intent(App.getInstance(), page).putExtra("mac", mac)).setup().get();
        StandInPair.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    @Test
    public void symphonySettingsLoadChangeAndReadBack() throws Exception {
        pair = new StandInPair(0xA2, 0xA3);
        // Each row holds the screen class, the device's index in the pair, and the ids of the
        // width text, the button that opens the width input and the confirm button; index 0 is the
        // 0xA2 device and index 1 the 0xA3 device.
        Object[][] screens = {
                {NewSymphonyActivity.class, 0, ResIds.tv_matrix_width, ResIds.btn_matrix_width, ResIds.btn_confirm},
                {SymphonySettingForA3.class, 1, ResIds.gridWidthText, ResIds.gridWidthButton, ResIds.confirmButton}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> page = (Class<? extends Activity>) s[0];
            String mac = pair.devices[(int) s[1]].getMacAddress();
            Activity screen = symphony(page, mac);
            // nothing set yet: the screen's 30 x 10 default
            assertEquals("30", ((TextView) screen.findViewById((int) s[2])).getText().toString());
            screen.findViewById((int) s[3]).performClick();
            AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(input).getView()).setText("40");
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screen.findViewById((int) s[4]).performClick();
            // Confirm writes the settings and the screen then finishes, so the test polls
            // isFinishing instead of a dialog.
            StandInPair.await(screen::isFinishing);

            // A fresh screen reads the device again; showing 40 instead of the default 30 proves
            // the width was stored.
            Activity again = symphony(page, mac);
            assertEquals("40", ((TextView) again.findViewById((int) s[2])).getText().toString());
        }
    }
}
