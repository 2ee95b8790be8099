/*
 * Robolectric tests of StartActivity's first launch. Before each test the stored policy agreement
 * and CLIENT_ID are reset, so every launch shows the policy dialog. Each test then presses a
 * dialog button or the privacy link and checks what was stored, which activity was started and
 * whether StartActivity finished. The agree test also launches a second time to show that a stored
 * agreement skips the dialog.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.flutter.WelrerioBleFlutterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.user.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void firstLaunch() {
        // AppSettings is shared by all tests, so both keys are reset before every test to make
        // each launch a first launch, whatever an earlier test stored.
        AppSettings.getInstance().putBoolean("agreePolicy", false);
        AppSettings.getInstance().putString("CLIENT_ID", "");
    }

    private static ActivityController<StartActivity> launch() {
        // A MAIN/LAUNCHER intent starts the activity the way the home screen does.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(StartActivity.class, intent).setup();
    }

    @Test
    public void disagreeFinishesAndStoresNothing() {
        StartActivity activity = launch().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posted, including the finish that is
        // asserted next.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertFalse(AppSettings.getInstance().getBoolean("agreePolicy", false));
        // No started activity means that disagreeing launched nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void policyLinkOpensTheWebPage() {
        StartActivity activity = launch().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The privacy link inside the dialog starts ActivityWeb with a Url extra that contains
        // "privacy".
        dialog.findViewById(ViewIds.policyDialogPrivacy).performClick();

        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("Url").contains("privacy"));
    }

    @Test
    public void agreeStartsTheAppAndLaterLaunchesSkipTheDialog() throws Exception {
        StartActivity activity = launch().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppSettings.getInstance().getBoolean("agreePolicy", false));
        // Agreeing also creates App's flutterEngineGroup before the Flutter activity is started.
        assertNotNull(App.getInstance().flutterEngineGroup);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelrerioBleFlutterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // CLIENT_ID is filled in asynchronously; the loop polls up to 50 times at 100 ms, about 5
        // seconds, before the assertion below.
        for (int i = 0; i < 50 && AppSettings.getInstance().getString("CLIENT_ID", "").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(AppSettings.getInstance().getString("CLIENT_ID", "").isEmpty());

        StartActivity later = launch().get();
        // The latest dialog is still the first launch's object, so the second launch showed no
        // dialog and went straight to the Flutter activity.
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
        assertEquals(WelrerioBleFlutterActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
