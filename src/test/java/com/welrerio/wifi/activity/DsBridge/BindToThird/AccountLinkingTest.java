/*
 * Tests account linking against a CloudServer started and logged in before each test and stopped
 * after it. The first test runs the in-app Alexa flow. BindToAlexaActivity opens ShowWebActivity
 * for a result, and the page's DSBridge interface is called by reflection with the skill's code.
 * The result is then handed back by hand, and the account is unlinked. The second test checks the
 * exported OAuth entry points: a request without a code is denied back to its redirect_uri, a code
 * links the account, and an unrecognised caller of OAuthActivity gets no result.
 */
package com.welrerio.wifi.activity.DsBridge.BindToThird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.welrerio.blev2.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.CloudSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import standin.cloud.CloudServer;

/** The account linked to the Alexa skill and unlinked, and the OAuth screens other apps start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountLinkingTest {
    /**
     * Used both to log in and to ask the server whether the skill link exists.
     */
    private static final String ACCOUNT = "lee@example.com";
    private CloudServer server;

    @Before
    public void logIn() throws Exception {
        server = CloudSession.start("127.0.0.1", 1883);
        CloudSession.registerAndLogIn(ACCOUNT, "secret5");
    }

    @After
    public void stopCloud() throws Exception {
        server.stop();
    }

    @Test
    public void alexaLinkedThroughTheWebPageThenUnlinked() throws Exception {
        // as BindToThirdActivity opens it
        BindToAlexaActivity alexa = Robolectric.buildActivity(BindToAlexaActivity.class).setup().get();
        // The screen first asks the cloud for the link state, so the test waits until the status
        // layout shows; the content layout is expected hidden then.
        CloudSession.await(() -> alexa.findViewById(R.id.layout_status).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, alexa.findViewById(R.id.layout_content).getVisibility());
        alexa.findViewById(R.id.btn_activate_skill).performClick();
        // The activate button starts ShowWebActivity for a result, and its intent is reused to
        // build the page.
        ShadowActivity.IntentForResult web = shadowOf(alexa).getNextStartedActivityForResult();
        ShowWebActivity page = Robolectric.buildActivity(ShowWebActivity.class, web.intent).setup().get();

        // the account-link page hands the skill's code back through the DSBridge
        Object bridge = shadowOf((WebView) page.findViewById(R.id.web_view)).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        // The bridge's class need not be public, so the reflected method is made accessible before
        // invoke.
        call.setAccessible(true);
        // The state is copied from the intent the screen sent, so the result carries the same
        // value back.
        String result = new JSONObject().put("code", "c1").put("state", web.intent.getStringExtra("state")).toString();
        // The payload is JSON whose data field is itself a JSON string holding code and state.
        call.invoke(bridge, "callBackAlexa", new JSONObject().put("data", result).toString());
        CloudSession.await(page::isFinishing);
        assertTrue(server.isAlexaLinked(ACCOUNT));

        // Robolectric does not pass results between separately built activities, so the page's
        // result code and intent are given to the screen by hand.
        shadowOf(alexa).receiveResult(web.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        alexa.findViewById(R.id.btn_unbind_account).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted, which starts the unlink call.
        shadowOf(Looper.getMainLooper()).idle();
        CloudSession.await(() -> !server.isAlexaLinked(ACCOUNT));
        // The success is shown as a new alert dialog, so the latest dialog's message is polled
        // after the server reports the link gone.
        CloudSession.await(() -> alexa.getString(R.string.alexa_unbind_success).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void oauthScreensAnswerOtherApps() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // the skill's authorization request is turned down: back to its redirect_uri with access_denied
        Intent request = new Intent(Intent.ACTION_VIEW, Uri.parse("com.welrerio.wifi://alexa?redirect_uri=https%3A%2F%2Fskill.example%2Fcb"
                + "&state=s1&scope=smart_home&client_id=skill&response_type=code")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the browsable VIEW intent through the package manager checks that the manifest
        // routes this custom scheme to OAuthAlexaActivity, exported to other apps.
        ResolveInfo target = packages.resolveActivity(request, 0);
        assertEquals(OAuthAlexaActivity.class.getName(), target.activityInfo.name);
        assertTrue(target.activityInfo.exported);
        OAuthAlexaActivity denied = Robolectric.buildActivity(OAuthAlexaActivity.class, request).setup().get();
        // With no code in the request, the screen sends the user back at once; the percent-encoded
        // redirect_uri is decoded into the started intent's host, and the state is carried back
        // unchanged.
        Uri redirect = shadowOf(denied).getNextStartedActivity().getData();
        assertEquals("skill.example", redirect.getHost());
        assertEquals("access_denied", redirect.getQueryParameter("error"));
        assertEquals("s1", redirect.getQueryParameter("state"));

        // the skill's code links the account
        Intent code = new Intent(Intent.ACTION_VIEW, Uri.parse("com.welrerio.wifi://alexa?code=c2&state=s1&scope=smart_home"));
        OAuthAlexaActivity linking = Robolectric.buildActivity(OAuthAlexaActivity.class, code).setup().get();
        // Linking goes through the cloud, so the next screen starts only after the await.
        CloudSession.await(() -> shadowOf(linking).peekNextStartedActivity() != null);
        Intent bound = shadowOf(linking).getNextStartedActivity();
        assertEquals(BindToAlexaActivity.class.getName(), bound.getComponent().getClassName());
        assertTrue(bound.getBooleanExtra("bind", false));
        assertTrue(server.isAlexaLinked(ACCOUNT));

        // an app that is not the signed Google app gets no authorization code
        ComponentName oauth = new ComponentName(RuntimeEnvironment.getApplication(), OAuthActivity.class);
        assertTrue(packages.getActivityInfo(oauth, 0).exported);
        ActivityController<OAuthActivity> controller = Robolectric.buildActivity(OAuthActivity.class, new Intent().setComponent(oauth)
                .putExtra("CLIENT_ID", "google").putExtra("SCOPE", new String[]{"devices"}).putExtra("REDIRECT_URI", "https://google.example/cb"));
        // Set before setup because the caller is examined while the screen starts; the refusal is
        // asserted right after setup.
        shadowOf(controller.get()).setCallingActivity(new ComponentName("com.google.android.googlequicksearchbox", "com.google.Caller"));
        OAuthActivity refused = controller.setup().get();
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getResultIntent());
        // Only RESULT_OK is ruled out, whatever other code the screen leaves.
        assertFalse(shadowOf(refused).getResultCode() == android.app.Activity.RESULT_OK);
    }
}
