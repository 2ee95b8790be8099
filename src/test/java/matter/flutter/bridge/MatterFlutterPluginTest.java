/*
 * Drives the Matter plug-in through the engine that the BLE home activity creates. Each test plays
 * Dart's end of the method channel: it sends calls into the app's bridges and answers the calls
 * the app sends back. The activity is built as a field, so JUnit's new instance per test gives
 * every test a freshly started one, and it is destroyed together with the BLE data source after
 * each test. Calls that the SDK would make to Dart run on the plug-in's executor. Meanwhile the
 * test keeps idling the main looper, so the channel traffic posted there is served while the call
 * waits.
 */
package matter.flutter.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.flutter.WelrerioBleFlutterActivity;
import com.welrerio.wifi.flutter.ZGFlutterPickerActivity;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import chip.devicecontroller.KeypairDelegate;
import chip.platform.AndroidBleManager;
import chip.platform.AndroidChipPlatform;
import chip.platform.ChipMdnsCallback;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** The Matter plug-in on the engine of the BLE home, its channel "flutter_matter" played from Dart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class MatterFlutterPluginTest {

    /**
     * One channel carries traffic both ways; the bridge a call reaches is chosen by the host part
     * of its method name, as the first test shows.
     */
    private static final String CHANNEL = "flutter_matter";
    /** Dart's side of the channel: reads the app's method calls and answers each with a result. */
    private static final MessageCodec<Object> CALLS = new MessageCodec<Object>() {
        @Override
        public ByteBuffer encodeMessage(Object answer) {
            // Whatever a handler passes to reply goes back wrapped as a success envelope, so the
            // app sees it as a method result; every handler in these tests replies with a JSON
            // string.
            return StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(answer);
        }

        @Override
        public Object decodeMessage(ByteBuffer call) {
            // Messages from the app are decoded as method calls, so a handler gets the method name
            // and its arguments.
            return StandardMethodCodec.INSTANCE.decodeMethodCall(call);
        }
    };

    /**
     * This runs at field initialisation, so initApp and the activity start happen again for every
     * test method.
     */
    private final ActivityController<WelrerioBleFlutterActivity> home = bleHome();
    /**
     * This handle is how the test acts as Dart on the activity's engine: invoking methods, setting
     * handlers and reading back what the app sent.
     */
    private final DartSide dart = home.get().getFlutterEngine().getDartExecutor().getDartSide();

    /** The BLE home as the app opens it once started. */
    private static ActivityController<WelrerioBleFlutterActivity> bleHome() {
        App.getInstance().initApp();
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // launch would.
        return Robolectric.buildActivity(WelrerioBleFlutterActivity.class).setup();
    }

    @After
    public void closeHome() {
        // The activity goes first, then the data source singleton, so the singleton's state is
        // torn down before the next test starts the app again.
        home.destroy();
        BleDataSource.getInstance().destroy();
    }

    /** Runs a call as the SDK does, off the main thread, while the main looper serves the channel. */
    private static <T> T fromSdk(Callable<T> call) throws Exception {
        // The call runs on the plug-in's own executor, not on the test thread.
        Future<T> answer = MatterFlutterPlugin.Companion.getExecutor().submit(call);
        // Each idle runs the tasks posted to the main looper; repeating until the future is done
        // lets a call that waits on Dart's reply see that reply arrive.
        while (!answer.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A failure inside the call comes out of get as an ExecutionException, with the original
        // exception as its cause.
        return answer.get();
    }

    private Object call(String method, String json) {
        // join waits for the reply and, when the bridge answers with an error, throws
        // CompletionException with a FlutterException as its cause.
        return dart.invokeMethod(CHANNEL, method, json).join();
    }

    private MethodCall lastSent() {
        List<MethodCall> sent = dart.received(CHANNEL, StandardMethodCodec.INSTANCE::decodeMethodCall);
        // The last message the app sent is taken as the call just made; if nothing has been sent
        // yet, get(-1) throws IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    /** Each host reaches its bridge, which answers an unknown path as not implemented; an unknown host is error "1". */
    @Test
    public void callsReachTheBridgeOfTheirHost() {
        // NSD is written in capitals here, while the mDNS test reaches the same bridge through
        // nsd, so host matching does not depend on case.
        for (String host : new String[]{"ble", "NSD", "onboarding", "devicecontroller"}) {
            assertNull(host, call("matter://" + host + "/Unknown", "{}"));
        }
        CompletionException e = assertThrows(CompletionException.class, () -> call("matter://zigbee/Unknown", "{}"));
        // The bridge's error code is carried on the FlutterException, which is the cause of the
        // join failure.
        assertEquals("1", ((FlutterException) e.getCause()).code);
    }

    /** Dart names its handle; the controller made for it asks Dart, with that handle, for its key operations. */
    @Test
    public void dartCreatesAControllerWhoseKeyCallsReachDart() throws Exception {
        // Create answers null on success, and the controller is then kept in the bridge's map
        // under h1, the handle Dart chose.
        assertNull(call("matter://devicecontroller/ChipDeviceController/Create", "{\"handle\":\"h1\"}"));
        KeypairDelegate keys = DeviceControllerBridge.INSTANCE.controllers().get("h1").getControllerParams().getKeypairDelegate();
        // From here on, every call the app sends gets this JSON back, whatever its method.
        dart.setMessageHandler(CHANNEL, CALLS, (call, reply) -> reply.reply("{\"ecdsaSign\":[48,-1,127,-128]}"));
        // The sign call blocks until Dart answers, so it runs through fromSdk; the numbers in
        // Dart's ecdsaSign array come back as the signature bytes in the same order.
        assertArrayEquals(new byte[]{48, -1, 127, -128}, fromSdk(() -> keys.ecdsaSignMessage(new byte[]{(byte) 0xFF, 1})));
        assertEquals("matter://devicecontroller/KeypairDelegate/EcdsaSignMessage", lastSent().method);
        // Message bytes travel as signed JSON numbers, so (byte) 0xFF appears as -1, and the
        // handle is sent along with every key call.
        assertEquals("{\"handle\":\"h1\",\"message\":[-1,1]}", lastSent().arguments);
    }

    @Test
    public void keypairCallThrowsWhenDartAnswersNothing() {
        // The delegate is built directly, without Create, and no handler is set on Dart's side, so
        // the call gets nothing back; the delegate's exception reaches the test as the cause of
        // the ExecutionException.
        ExecutionException e = assertThrows(ExecutionException.class, () -> fromSdk(() -> new MatterKeypairDelegate("h1").getPublicKey()));
        assertEquals("getPublicKey no result", e.getCause().getMessage());
    }

    /**
     * The platform's manager answers until Dart sets itself as the delegate (one at a time), also after another
     * Flutter screen opened and closed, and again once cleared.
     */
    @Test
    public void bleCallsGoToDartOnlyWhileItIsTheDelegate() throws Exception {
        AndroidBleManager ble = PluginInitializer.INSTANCE.getPlatform().getBLEManager();
        dart.setMessageHandler(CHANNEL, CALLS, (call, reply) -> reply.reply("{\"mtu\":247,\"result\":true}"));
        // No delegate has been set yet, so the manager answers 0 itself, even though Dart's
        // handler would answer 247.
        assertEquals(0, (int) fromSdk(() -> ble.onGetMTU(1)));
        assertNull(call("matter://ble/BlePlatformManager/SetDelegate", "{}"));
        // Opening and closing another Flutter screen must leave the delegate in place: a second
        // SetDelegate is still refused, and calls still reach Dart.
        Robolectric.buildActivity(ZGFlutterPickerActivity.class).setup().destroy();
        assertThrows(CompletionException.class, () -> call("matter://ble/BlePlatformManager/SetDelegate", "{}"));
        assertEquals(247, (int) fromSdk(() -> ble.onGetMTU(1)));
        assertTrue(fromSdk(() -> ble.onSendWriteRequest(1, new byte[]{1}, new byte[]{2}, new byte[]{(byte) 0xFE})));
        // The write request is forwarded with the connection id and the service, characteristic
        // and data bytes as signed arrays, and Dart's result true becomes the return value.
        assertEquals("{\"connId\":1,\"svcId\":[1],\"charId\":[2],\"characteristicData\":[-2]}", lastSent().arguments);
        call("matter://ble/BlePlatformManager/ClearDelegate", "{}");
        // Once the delegate is cleared, the manager answers by itself again: onCloseConnection
        // gives false, although Dart's handler still replies true.
        assertEquals(false, fromSdk(() -> ble.onCloseConnection(1)));
    }

    /** The platform's resolver and browser ask Dart under an id; Dart's result for it reaches the SDK's callback once. */
    @Test
    public void mdnsRequestsReachDartAndItsResultsTheSdk() throws Exception {
        List<String> got = new ArrayList<>();
        // Each SDK callback is recorded as one string, so the final equality also checks the order
        // and that each result arrived exactly once.
        ChipMdnsCallback sdk = new ChipMdnsCallback() {
            @Override
            public void handleServiceBrowse(String[] types, String name, long cookieHigh, long cookieLow) {
                got.add(Arrays.toString(types) + " " + name + " " + cookieHigh + "/" + cookieLow);
            }

            @Override
            public void handleServiceResolve(String instance, String type, String host, String address, int port,
                                             Map<String, byte[]> txt, long cookieHigh, long cookieLow) {
                got.add(instance + " " + address + ":" + port + " " + Arrays.toString(txt.get("VP")) + " " + cookieHigh + "/" + cookieLow);
            }
        };
        AndroidChipPlatform platform = PluginInitializer.INSTANCE.getPlatform();
        // Resolve gets cookie halves 7 and 9, which must come back unchanged in the callback; the
        // request to Dart carries a generated id, which is read back below.
        fromSdk(() -> { platform.getServiceResolver().resolve("A1B2", "_matter._tcp", 7, 9, sdk); return null; });
        assertEquals("matter://nsd/ServiceResolver/Resolve", lastSent().method);
        JSONObject resolve = new JSONObject((String) lastSent().arguments);
        assertEquals("A1B2 _matter._tcp", resolve.getString("instanceName") + " " + resolve.getString("serviceType"));
        fromSdk(() -> { platform.getServiceBrowser().browse("_matterc._udp", 3, 4, sdk); return null; });
        assertEquals("matter://nsd/ServiceBrowser/Browse", lastSent().method);
        JSONObject browse = new JSONObject((String) lastSent().arguments);
        assertEquals("_matterc._udp", browse.getString("serviceType"));

        // Dart's answers echo the ids the app generated, and these ids are how each result is
        // matched to its pending request.
        String resolved = "{\"id\":\"" + resolve.getString("id") + "\",\"instanceName\":\"A1B2\",\"serviceType\":\"_matter._tcp\","
                + "\"hostName\":\"h.local\",\"address\":\"127.0.0.1\",\"port\":5540,\"textRecords\":{\"VP\":[-1,2]}}";
        String browsed = "{\"id\":\"" + browse.getString("id") + "\",\"serviceTypes\":[\"_matterc._udp\"],\"serviceName\":\"C3\"}";
        // The first delivery of each result answers true while its request is pending; the repeat
        // answers false and, as the final check shows, reaches no callback.
        for (boolean pending : new boolean[]{true, false}) {
            assertEquals(pending, call("matter://nsd/MdnsCallback/ResolveResult", resolved));
            assertEquals(pending, call("matter://nsd/MdnsCallback/BrowseResult", browsed));
        }
        // The VP record's bytes -1 and 2 arrive intact, and each callback carries its own cookie
        // pair, 7/9 for resolve and 3/4 for browse.
        assertEquals(Arrays.asList("A1B2 127.0.0.1:5540 [-1, 2] 7/9", "[_matterc._udp] C3 3/4"), got);
    }
}
