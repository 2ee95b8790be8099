/*
 * Checks that a request refused for an expired session sends the user to LoginActivity.
 * CloudSession starts a CloudServer whose tokens expire at once, and the test registers and logs
 * in before AccountManageActivity is built. Feeding the region picker's result into
 * onActivityResult triggers the refused call. The test then waits for the dialog, clicks its
 * negative button and drains the main looper. Only after that is the next started activity read.
 */
package com.welrerio.wifi.activity.User;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.CloudSession;
import com.welrerio.wifi.WebService.Models.Nation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.cloud.CloudServer;

/** A call made with an expired session (401) sends the user to the login screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountManageActivityTest {

    @Test
    public void expiredSessionLeadsToLogin() throws Exception {
        CloudServer server = CloudSession.start("127.0.0.1", 1883);
        // With a lifetime of 0, the token issued by the log-in on the next line is already expired
        // when the activity uses it.
        server.setTokenLifetime(0);
        CloudSession.registerAndLogIn("dee@example.com", "secret4");
        // The short sleep moves the clock past the token's issue time, so it has expired before
        // change/server is called.
        Thread.sleep(5);
        AccountManageActivity activity = Robolectric.buildActivity(AccountManageActivity.class).setup().get();
        Nation europe = new Nation();
        europe.serverCode = "EU";

        // the region picker's answer: switchRegion calls change/server with the expired token
        activity.onActivityResult(2222, -1, new Intent().putExtra("nation", europe));
        // The dialog appears only after the server's refusal has been handled, so the test polls
        // for it instead of checking right after onActivityResult returns.
        CloudSession.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle() runs what the click posted to the main looper, including the startActivity call
        // that the assertion reads.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();

        // getNextStartedActivity returns null if nothing was started, so a missing start makes the
        // next line throw instead of failing the assertion.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
