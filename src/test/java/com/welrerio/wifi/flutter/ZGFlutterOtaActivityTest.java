/*
 * Opens ZGFlutterOtaActivity on the 2/remoteOtaPage route with a deviceId extra, as the cloud
 * update screen is started. It then calls RemoteOtaApi.getAppConfig through the engine's DartSide
 * and checks that the reply's result map carries ServerUrls.apiBaseUrl as baseUrl.
 */
package com.welrerio.wifi.flutter;

import static org.junit.Assert.assertEquals;

import com.welrerio.wifi.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.Map;

/** OtaPlugin as the cloud firmware-update screen registers it. */
@RunWith(RobolectricTestRunner.class)
public class ZGFlutterOtaActivityTest {

    @Test
    public void getAppConfigAnswersWithTheServer() {
        // The extra is put on the intent the builder made, so the activity receives both the
        // initial route and the device.
        ZGFlutterOtaActivity activity = Robolectric.buildActivity(ZGFlutterOtaActivity.class,
                new FlutterActivity.NewEngineIntentBuilder(ZGFlutterOtaActivity.class).initialRoute("2/remoteOtaPage")
                        .build(RuntimeEnvironment.getApplication()).putExtra("deviceId", "dev1")).setup().get();
        // A null message stands for a call without parameters, and the reply map wraps the answer
        // under result.
        Map<?, ?> reply = (Map<?, ?>) activity.getFlutterEngine().getDartExecutor().getDartSide()
                .send("dev.flutter.pigeon.RemoteOtaApi.getAppConfig", StandardMessageCodec.INSTANCE, null).join();
        assertEquals(ServerUrls.apiBaseUrl, ((Map<?, ?>) reply.get("result")).get("baseUrl"));
    }
}
