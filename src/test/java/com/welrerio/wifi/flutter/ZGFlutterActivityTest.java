/*
 * Builds ZGFlutterActivity on a new engine with the route 1/wifiControl. The engine's DartSide
 * then acts as Dart: it sends messages to the channels that the activity's plug-ins registered and
 * joins on their replies. Pigeon-style channels take StandardMessageCodec maps and answer with a
 * map holding "result". The generated control-page and feedback APIs need their own codecs, and
 * the permission plug-in is reached through a method channel instead. The field initialisers run
 * again for every test, so each test talks to a freshly set-up activity and engine.
 */
package com.welrerio.wifi.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMicMessages;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages;
import com.welrerio.wifi.flutter.plugin.feedback.generate.FeedbackMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.user.AppSettings;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/** The plug-ins PluginManager and GeneratedPluginRegistrant add to the control screen's engine. */
@RunWith(RobolectricTestRunner.class)
public class ZGFlutterActivityTest {

    /**
     * Plain maps and nulls are all these channels take, so the standard codec serves every call
     * here except the generated APIs listed in everyPluginChannelAnswers.
     */
    private static final MessageCodec<Object> MAP = StandardMessageCodec.INSTANCE;
    private final ZGFlutterActivity activity = Robolectric.buildActivity(ZGFlutterActivity.class,
            new FlutterActivity.NewEngineIntentBuilder(ZGFlutterActivity.class).initialRoute("1/wifiControl")
                    .build(RuntimeEnvironment.getApplication())).setup().get();
    /**
     * send encodes with the given codec, delivers the message to the handler registered on the
     * executor and returns a future that join() blocks on for the decoded reply.
     */
    private final DartSide dart = activity.getFlutterEngine().getDartExecutor().getDartSide();

    /** A device Dart handed over with refreshAppData is found, and the command reaches its send path. */
    @Test
    public void pushCommandReachesTheDevicePath() {
        // The device's mac is written without colons, the same form that pushCommand's controlId
        // uses below to find it.
        Map<String, Object> appData = new HashMap<>();
        appData.put("appDataJson", "{\"devices\":[{\"id\":\"d1\",\"mac\":\"AABBCCDDEEFF\",\"name\":\"Light\","
                + "\"entityType\":\"BROADCAST_BLUE\",\"productId\":1,\"deviceType\":1}],\"groups\":[]}");
        // The device list has to be handed over first, or pushCommand finds no device and answers
        // -11 instead of reaching the broadcast path.
        dart.send("dev.flutter.pigeon.BleAppConfigPlugin.refreshAppData", MAP, appData).join();
        HashMap<String, Object> cmd = new HashMap<>();
        cmd.put("hex", "71230F");
        cmd.put("opcode", 1);
        HashMap<String, Object> commInfo = new HashMap<>();
        commInfo.put("controlId", "AABBCCDDEEFF");
        commInfo.put("exeType", "DEVICE");
        commInfo.put("cmd", cmd);
        // exeType DEVICE makes controlId name a single device, and cmd carries the hex payload
        // with its opcode.
        Map<?, ?> reply = (Map<?, ?>) dart.send("dev.flutter.pigeon.FlutterDeviceControlApi.pushCommand", MAP, commInfo).join();
        // The broadcast path answers -10 while no broadcast network is set (an unknown device gets -11).
        assertEquals(-10L, ((Number) ((Map<?, ?>) reply.get("result")).get("resultCode")).longValue());
    }

    @Test
    public void businessGetUserInfoAnswersFromAppSettings() {
        // getUserInfo reads AccountUserID from AppSettings when it is called, so the value stored
        // here is what comes back as userId.
        AppSettings.getInstance().putString("AccountUserID", "u2");
        Map<?, ?> reply = (Map<?, ?>) dart.send("dev.flutter.pigeon.BusinessApi.getUserInfo", MAP, null).join();
        assertEquals("u2", ((Map<?, ?>) reply.get("result")).get("userId"));
    }

    @Test
    public void permissionPluginAnswersOnItsMethodChannel() {
        // This channel is a method channel named permission_request rather than a pigeon channel,
        // and its reply is a bare string built from Build.VERSION.RELEASE.
        assertEquals("Android " + android.os.Build.VERSION.RELEASE,
                dart.invokeMethod("permission_request", "getPlatformVersion", null).join());
    }

    /** Each plug-in's handler answers a call without arguments (no handler would give a null reply). */
    @Test
    public void everyPluginChannelAnswers() {
        // Each row pairs a channel name with the codec its handler decodes with. The generated
        // APIs carry their own codecs, and the remaining channels use the standard one.
        Object[][] calls = {
                {"dev.flutter.pigeon.flutter_feedback_module.FeedbackApi.getUserInfo", FeedbackMessages.FeedbackApi.getCodec()},
                {"dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMusicApi.getCurrentPosition", ZGMusicMessages.ZGLedWifiMusicApi.getCodec()},
                {"dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMicApi.stop", ZGMicMessages.ZGLedWifiMicApi.getCodec()},
                {"dev.flutter.pigeon.OTAPlugin.getEnableOTADevices", MAP},
                {"dev.flutter.pigeon.DeviceProvisionPlugin.stopScan", MAP},
                {"dev.flutter.pigeon.BleAppConfigPlugin.startControlHandle", MAP},
                {"dev.flutter.pigeon.LedWifiMusicApi.getCurrentPosition", MAP},
                {"dev.flutter.pigeon.LedWifiMicApi.stop", MAP},
        };
        for (Object[] call : calls) {
            // The array holds Object, so the codec is cast back; the cast is unchecked because
            // generic types are erased at runtime.
            @SuppressWarnings("unchecked")
            MessageCodec<Object> codec = (MessageCodec<Object>) call[1];
            // The channel name is the failure message, so a channel without a handler names itself
            // in the report.
            assertNotNull((String) call[0], dart.send((String) call[0], codec, null).join());
        }
    }
}
