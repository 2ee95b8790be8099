/*
 * Builds ZGFlutterPickerActivity on the 2/CloudImportMusicPage route and calls its LedWifiAppApi
 * channels through call(). That helper wraps the one argument in a list and decodes the reply with
 * the generated codec. The three tests each check one effect on the activity. jumpPlatformPage
 * starts the screen its action names, getUserInfo answers from AppSettings, and
 * popToNativeWithResult finishes the activity with RESULT_OK and the content as an extra.
 */
package com.welrerio.wifi.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welrerio.wifi.ActivityAbout;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.user.AppSettings;
import io.flutter.embedding.android.FlutterActivity;

import java.util.Collections;
import java.util.List;

/** LedWifiPlugin as the picker screen registers it, with Dart played by the engine's DartSide. */
@RunWith(RobolectricTestRunner.class)
public class ZGFlutterPickerActivityTest {

    /**
     * Each channel name is this prefix followed by the method name.
     */
    private static final String API = "dev.flutter.pigeon.flutter_control_pages.LedWifiAppApi.";
    private final ZGFlutterPickerActivity activity = Robolectric.buildActivity(ZGFlutterPickerActivity.class,
            new FlutterActivity.NewEngineIntentBuilder(ZGFlutterPickerActivity.class).initialRoute("2/CloudImportMusicPage")
                    .build(RuntimeEnvironment.getApplication())).setup().get();

    /**
     * Pigeon channels carry arguments as a list and reply with a list whose first item is the
     * return value. A null argument sends no list at all, as getUserInfo expects.
     */
    private List<?> call(String method, Object argument) {
        return (List<?>) activity.getFlutterEngine().getDartExecutor().getDartSide()
                .send(API + method, Messages.LedWifiAppApi.getCodec(), argument == null ? null : Collections.singletonList(argument)).join();
    }

    @Test
    public void jumpPlatformPageOpensTheNamedScreen() {
        Messages.PlatformPageMessage page = new Messages.PlatformPageMessage.Builder().setAction("page_app_about").setData("{}").build();
        // Code 0 in the returned AsyncResult marks the jump as done; the started screen is then
        // read from the activity's shadow.
        Messages.AsyncResult result = (Messages.AsyncResult) call("jumpPlatformPage", page).get(0);
        assertEquals(Long.valueOf(0), result.getCode());
        assertEquals(ActivityAbout.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getUserInfoAnswersFromAppSettings() {
        AppSettings.getInstance().putString("AccountUserID", "user@example.com");
        AppSettings.getInstance().putString("CLIENT_ID", "client-1");
        Messages.UserInfo info = (Messages.UserInfo) call("getUserInfo", null).get(0);
        assertEquals("user@example.com", info.getUserId());
        // Both values come from AppSettings at call time, so the keys stored above map one to one
        // onto the UserInfo fields.
        assertEquals("client-1", info.getCliendId());
    }

    @Test
    public void popToNativeWithResultHandsTheContentBack() {
        Messages.ResultMessage message = new Messages.ResultMessage.Builder().setContent("{\"music\":\"a.mp3\"}").build();
        // The reply is ignored because the effect shows on the activity itself: it is finishing
        // and holds its result.
        call("popToNativeWithResult", message);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("{\"music\":\"a.mp3\"}", result.getStringExtra("content"));
    }
}
