/*
 * Runs the BLE paths end to end on FlutterBleWorker, taken from BleDataSource, against lights
 * added to BleAir: scanning, provisioning, control, requests and OTA. The lights only advertise
 * when waitFor calls advertiseOnce. setUp enables the adapter, empties BleAir and initialises the
 * worker, and tearDown destroys BleDataSource, so no worker state carries from one test to the
 * next. Results arrive through Got observers, the Discovered EventBus subscriber, an OTACallback
 * or the worker's updateDevice value. Each test polls for them with waitFor, which also drains the
 * main looper. Control needs refreshFlutterData before startControlHandle, and control() only
 * returns once the handler has reported the device.
 */
package com.welrerio.wifi.flutter.bean.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.handler.zghb.OTACallback;
import com.welrerio.hagallbjarkan.handler.zghb.Result;
import com.welrerio.wifi.Common.App;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import standin.ble.BleAir;
import standin.ble.StandInAdvertiserShadow;
import standin.ble.StandInBroadcastLight;
import standin.ble.StandInLight;
import util.HexUtils;

/**
 * The BLE jobs through FlutterBleWorker and BleDataSource, called as the Flutter plug-ins call them
 * (FlutterBleAppConfigPlugin, FlutterDeviceProvisionPlugin, FlutterBleControl, FlutterOTAPlugin),
 * against the stand-in lights on BleAir.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = StandInAdvertiserShadow.class)
public class BleLightsTest {

    /**
     * The scan, provisioning and control steps must all name the same bulb, so its mac and mesh
     * address are shared constants.
     */
    private static final String BULB = "AA:BB:CC:00:00:02";
    private static final int MESH = 0x1234;
    /**
     * Provisioning writes this network into the bulb, control() passes it to refreshFlutterData
     * and the write command carries it, so the three must agree.
     */
    private static final int NETWORK = 0x00A1B2;
    private FlutterBleWorker worker;

    /** Stands for FlutterDeviceProvisionPlugin, the scan's event object. */
    public static class Discovered {
        /**
         * The map is keyed by mac, so a device reported again replaces its earlier entry instead
         * of adding a duplicate.
         */
        final Map<String, BaseDevice> devices = new ConcurrentHashMap<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDeviceDiscover(BaseDevice device) {
            // Every BaseDevice posted on the bus lands here, whichever kind the scan found.
            devices.put(device.getMacAddress(), device);
        }
    }

    /**
     * Keeps only the last onNext value and any error. A null value means nothing has arrived yet,
     * which is what the tests poll on.
     */
    static class Got<T> implements Observer<T> {
        volatile T value;
        volatile Throwable error;

        public void onSubscribe(Disposable d) {}

        public void onNext(T t) { value = t; }

        public void onError(Throwable e) { error = e; }

        public void onComplete() {}
    }

    @Before
    public void setUp() {
        // The adapter is switched on before the worker is initialised, so the worker starts with
        // Bluetooth available.
        BluetoothAdapter.getDefaultAdapter().enable();
        BleAir.get().reset();
        // The worker comes from the BleDataSource singleton that refreshFlutterData also feeds, so
        // device data and control share one worker.
        worker = BleDataSource.getInstance().getBleWorker();
        worker.initWorker(App.getInstance());
    }

    @After
    public void tearDown() {
        // Destroying the data source ends this test's worker, so the next setUp starts from a
        // fresh one.
        BleDataSource.getInstance().destroy();
        BleAir.get().reset();
    }

    /** SDK results come back on the main looper: run it (and let the lights advertise) while waiting. */
    private static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        // The deadline uses wall-clock time. Each pass costs at least the 50 ms sleep, so a 10_000
        // ms wait makes at most about 200 passes.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            BleAir.get().advertiseOnce(App.getInstance());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a result that arrives during the
        // last sleep still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static StandInLight addLight() {
        StandInLight light = new StandInLight("AA:BB:CC:00:00:01", "Light-01",
                new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, 5, 0x44, 3, 0x33);
        BleAir.get().add(light);
        return light;
    }

    /** What the control handler last reported for mac through worker.updateDevice. */
    private BaseDevice seen(String mac) {
        // updateDevice holds only the latest report, so a report for another mac hides this one
        // until the next update arrives.
        BaseDevice device = worker.updateDevice.getValue();
        return device != null && mac.equals(device.getMacAddress()) ? device : null;
    }

    /** Flutter hands its device list over and starts control, as FlutterBleAppConfigPlugin does. */
    private void control(String mac, String entityType, Long network) throws InterruptedException {
        FlutterAppData.FlutterDevice device = new FlutterAppData.FlutterDevice("1", mac, "light", entityType, 0x44, 0, new HashMap<>());
        // Groups and the last list stay empty. network is null for connectable lights and the
        // provisioned network for broadcast ones.
        BleDataSource.getInstance().refreshFlutterData(new FlutterAppData(Collections.singletonList(device),
                new ArrayList<>(), network, new ArrayList<>()));
        // startControlHandle works on the data just refreshed; the wait returns once updateDevice
        // reports this mac, or fails after 10 s.
        worker.startControlHandle();
        waitFor(() -> seen(mac) != null, 10_000);
    }

    private static FlutterBleWorker.Command bleCommand(int cmdId, int... bytes) {
        FlutterBleWorker.Command command = new FlutterBleWorker.Command();
        command.cmdId = cmdId;
        command.data = new byte[bytes.length];
        // Each int is narrowed to a byte, so a value above 127 such as 0xA3 keeps its low 8 bits.
        for (int i = 0; i < bytes.length; i++) command.data[i] = (byte) bytes[i];
        return command;
    }

    @Test
    public void scanFindsBothLights() throws Exception {
        StandInLight light = addLight();
        StandInBroadcastLight bulb = new StandInBroadcastLight(BULB, MESH, 0x021, 1);
        BleAir.get().add(bulb);
        Discovered found = new Discovered();
        worker.startWork();
        // ALL asks for both kinds of light. found receives every discovered device, and the last
        // argument ignores the type callback.
        worker.startScan(10_000, "ALL", found, type -> {});
        // Both macs are needed because the connectable light arrives as a ZGHBDevice and the bulb
        // as a NonConnectHBDevice, each checked below.
        waitFor(() -> found.devices.containsKey(light.getMacAddress()) && found.devices.containsKey(BULB), 10_000);
        assertEquals("Light-01", ((ZGHBDevice) found.devices.get(light.getMacAddress())).getDeviceName());
        assertEquals(MESH, ((NonConnectHBDevice) found.devices.get(BULB)).getMeshAddress());
        worker.stopScan();
    }

    @Test
    public void connectableLightIsControlledAndItsStateComesBack() throws Exception {
        StandInLight light = addLight();
        String mac = light.getMacAddress();
        control(mac, "BLE", null);
        // power on, no reply awaited (cmd 0x0B); the light pushes its new state (cmd 12)
        Got<Boolean> written = new Got<>();
        worker.write("BLE", mac, bleCommand(0x0B, 0x71, 0x23, 0x0F, 0xA3), written);
        // The wait needs the light to be on and its own state array to equal the one the handler
        // reported, which proves the pushed state came through.
        waitFor(() -> light.isOn() && seen(mac) instanceof ZGHBDevice
                && Arrays.equals(light.getState(), ((ZGHBDevice) seen(mac)).getState()), 15_000);
        assertEquals(Boolean.TRUE, written.value);
        // state query (0x81), answered on cmd 0x0A with the state as hex
        Got<byte[]> reply = new Got<>();
        worker.request("BLE", mac, bleCommand(0x0A, 0x81, 0x8A, 0x8B, 0x96), reply);
        waitFor(() -> reply.value != null, 15_000);
        // The reply bytes are UTF-8 JSON of a Result with a hex payload; hexToBytes turns the
        // payload back for comparison with the light's state.
        Result<String> result = new Gson().fromJson(new String(reply.value, StandardCharsets.UTF_8),
                new TypeToken<Result<String>>() {}.getType());
        assertArrayEquals(light.getState(), HexUtils.hexToBytes(result.getPayload()));
    }

    @Test
    public void requestBeforeAnyLightIsSyncedEndsAndTheNextRequestIsAnswered() throws Exception {
        StandInLight light = addLight();
        String mac = light.getMacAddress();
        Got<byte[]> early = new Got<>();
        // No device has been synced yet, and the request still completes, with an empty byte array
        // rather than an error.
        worker.request("BLE", mac, bleCommand(0x0A, 0x81, 0x8A, 0x8B, 0x96), early);
        waitFor(() -> early.value != null, 5_000);
        assertEquals(0, early.value.length);
        // After control, the same request is answered, so the early empty reply left nothing that
        // blocks later requests.
        control(mac, "BLE", null);
        Got<byte[]> reply = new Got<>();
        worker.request("BLE", mac, bleCommand(0x0A, 0x81, 0x8A, 0x8B, 0x96), reply);
        waitFor(() -> reply.value != null, 15_000);
        Result<String> result = new Gson().fromJson(new String(reply.value, StandardCharsets.UTF_8),
                new TypeToken<Result<String>>() {}.getType());
        assertArrayEquals(light.getState(), HexUtils.hexToBytes(result.getPayload()));
    }

    @Test
    public void broadcastLightIsProvisionedAndControlled() throws Exception {
        StandInBroadcastLight bulb = new StandInBroadcastLight(BULB, MESH, 0x021, 1);
        BleAir.get().add(bulb);
        Discovered found = new Discovered();
        worker.startWork();
        worker.startScan(10_000, "BROADCAST_BLUE", found, type -> {});
        waitFor(() -> found.devices.containsKey(BULB), 10_000);
        Map<String, Object> config = new HashMap<>();
        config.put("networkId", NETWORK);
        Got<NonConnectHBDevice> provisioned = new Got<>();
        // The discovered device and a config map holding networkId go to provisionDevice, which
        // reports the provisioned device or an error.
        worker.provisionDevice(found.devices.get(BULB), config, provisioned);
        // Either outcome ends the wait, so an error shows up in assertNull rather than as a
        // timeout.
        waitFor(() -> provisioned.value != null || provisioned.error != null, 30_000);
        assertNull(provisioned.error);
        assertEquals(NETWORK, provisioned.value.getNetworkId());
        assertEquals(NETWORK, bulb.getNetworkId());
        worker.stopScan();

        // FlutterAppData takes the network as a Long, hence the cast.
        control(BULB, "BROADCAST_BLUE", (long) NETWORK);
        FlutterBleWorker.Command command = new FlutterBleWorker.Command();
        command.networkId = NETWORK;
        command.meshAddress = MESH;
        command.opcode = 0x01;
        // The bulb is addressed by network and mesh address; the opcode and data are what it
        // stores and advertises back.
        command.data = new byte[]{0x01, 0x64};
        Got<Boolean> written = new Got<>();
        worker.write("BROADCAST_BLUE", BULB, command, written);
        // the light's re-advertised state comes back through the control handler
        waitFor(() -> seen(BULB) instanceof NonConnectHBDevice && ((NonConnectHBDevice) seen(BULB)).getOpCode() == 0x01, 10_000);
        assertEquals(Boolean.TRUE, written.value);
        assertEquals(0x01, bulb.getOpCode());
        // Only the first two params are compared, since the bulb's params array may be longer than
        // the data sent.
        assertArrayEquals(new byte[]{0x01, 0x64}, Arrays.copyOf(bulb.getParams(), 2));
        assertEquals(0x64, ((NonConnectHBDevice) seen(BULB)).getParams()[1]);
    }

    @Test
    public void otaImageFromAssetsIsSentAndItsCrcChecked() throws Exception {
        StandInLight light = addLight();
        control(light.getMacAddress(), "BLE", null);
        byte[] image;
        // the file FlutterOTAPlugin offers this light (chip 0x20, product 0x44, version 4 > 3, flag 1)
        try (InputStream in = App.getInstance().getAssets().open("ota/20_0044_04_01.bin")) {
            // The whole asset is read so the bytes the light received can be compared with it byte
            // for byte.
            image = in.readAllBytes();
        }
        AtomicReference<Object> outcome = new AtomicReference<>();
        // outcome holds TRUE on completion or the failure exception, so the assertion shows which
        // one arrived.
        worker.startOTA(light.getMacAddress(), image, new OTACallback() {
            public void onComplete() { outcome.set(Boolean.TRUE); }

            public void onFailed(RuntimeException e) { outcome.set(e); }

            public void onProgress(int progress) {}
        });
        waitFor(() -> outcome.get() != null, 60_000);
        assertEquals(Boolean.TRUE, outcome.get());
        assertArrayEquals(image, light.getOtaImage());
        assertTrue(light.isOtaCrcOk());
    }

    @Test
    public void lightThatStopsAnsweringTakesTheTimeoutPath() throws Exception {
        StandInLight light = addLight();
        control(light.getMacAddress(), "BLE", null);
        // From here on the light gives no answers, so the request can only end through the
        // handler's wait.
        light.setAnswering(false);
        Got<byte[]> reply = new Got<>();
        long start = System.currentTimeMillis();
        worker.request("BLE", light.getMacAddress(), bleCommand(0x0A, 0x81, 0x8A, 0x8B, 0x96), reply);
        // the handler waits 15 s for the link, then the request ends with an empty reply
        waitFor(() -> reply.value != null, 30_000);
        assertEquals(0, reply.value.length);
        // At least 14 s must have passed, which shows the empty reply came from the wait running
        // out and not from an early failure.
        assertTrue(System.currentTimeMillis() - start >= 14_000);
    }
}
