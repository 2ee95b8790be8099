package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.CloudSession;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.flutter.event.DeviceStateUpdateEvent;
import com.welrerio.wifi.flutter.utils.FlutterUtil;
import com.welrerio.wifi.mqtt.execption.MqttConnectException;

import io.moquette.broker.Server;

import java.lang.reflect.Method;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.device.mqtt.MqttControlUseCase;
import app.mqtt.listener.SocketListener;
import app.mqtt3.MqttClientProxy;
import registry.ServiceRegistry;
import standin.cloud.CloudServer;
import util.HexUtils;

/** The MQTT device channel after a log-in against the cloud stand-in and a real broker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectionManagerMqttTest {
    /**
     * Written without colons, the same form as the topic segment and the MAC inside commands.
     */
    private static final String MAC = "AABBCCDDEE02";

    /**
     * One port per test instance, and the broker listens on it only after startBroker, so
     * brokerDownTakesTheRetryPath logs in with nothing listening.
     */
    private final int brokerPort = freePort();
    private CloudServer cloud;
    private Server broker;
    private ConnectionManager manager;
    private MqttClient device;

    @Before
    public void setUp() throws Exception {
        cloud = CloudSession.start("127.0.0.1", brokerPort);
        // Cleared so a use case left by an earlier test cannot satisfy control().isReady().
        ServiceRegistry.getInstance().clear();
    }

    @After
    public void tearDown() throws Exception {
        // Each step is null-guarded, because not every test makes a device client or starts a
        // broker.
        if (manager != null) manager.destroyMqtt();
        if (device != null) device.disconnectForcibly();
        if (broker != null) broker.stopServer();
        cloud.stop();
    }

    @Test
    public void connectsAndSubscribesDeviceTopicsAfterLogIn() throws Exception {
        startBroker();
        LoginResponse login = logInAndJoin();

        CloudSession.await(() -> control().isReady());

        MqttClientProxy proxy = manager.getMqttClient();
        assertEquals("127.0.0.1:" + brokerPort, proxy.getLoginInfo().getMqttServer());
        // The single-level wildcard takes status from any device under this user.
        assertEquals(login.userUniID + "/+/mh-device", proxy.getSubscriptions().get(0).name().toString());
    }

    @Test
    public void deviceStatusUpdatesTheDeviceAndReachesFlutter() throws Exception {
        startBroker();
        logInAndJoin();
        loadBoundDevice();
        CloudSession.await(() -> control().isReady());
        FlutterListener flutter = new FlutterListener();
        FlutterUtil.getFlutterEventBus().register(flutter);

        publishFromDevice("{\"type\":\"device.status\",\"body\":{\"online\":true,\"state\":\"" + stateHex() + "\"}}");
        // Both sides are cast to byte, so the check holds whatever integer type red has; the first
        // state byte is 0xFF.
        CloudSession.await(() -> find(MAC).getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine
                && find(MAC).getDeviceState() != null && (byte) find(MAC).getDeviceState().red == (byte) 0xFF);
        // Runs main-thread tasks due within 1.5 s, including delayed ones, before the listener is
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        FlutterUtil.getFlutterEventBus().unregister(flutter);

        BaseDeviceInfo updated = find(MAC);
        assertEquals(BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine, updated.getRemoteStatus());
        assertEquals((byte) 0xFF, (byte) updated.getDeviceState().red);
        assertFalse(flutter.updates.isEmpty());
    }

    @Test
    public void commandIsAnsweredByTheDeviceResponse() throws Exception {
        startBroker();
        LoginResponse login = logInAndJoin();
        CloudSession.await(() -> control().isReady());
        List<String> sent = new CopyOnWriteArrayList<>();
        connectDevice();
        // Commands for the device arrive on userUniID/1/mh-control at QoS 1 and are collected
        // here.
        device.subscribe(login.userUniID + "/1/mh-control", 1, (topic, message) -> sent.add(new String(message.getPayload())));
        AtomicReference<String> reply = new AtomicReference<>();

        WelrerioService.sendMqttCommand(MAC, ProtocolCommands.buildPingCommand(), 14).subscribe(reply::set);
        // The response is published only after the command has reached the device, so it answers a
        // request already pending.
        CloudSession.await(() -> sent.stream().anyMatch(m -> m.contains(MAC)));
        publishFromDevice("{\"type\":\"device.response\",\"body\":{\"value\":\"" + stateHex() + "\"}}");
        CloudSession.await(() -> reply.get() != null);

        String command = sent.stream().filter(m -> m.contains(MAC)).findFirst().get();
        assertTrue(command.contains("\"mac\":\"" + MAC + "\""));
        // The hex is compared in lower case, because the two sides may differ in letter case.
        assertTrue(command.toLowerCase().contains(HexUtils.bytesToHex(ProtocolCommands.buildPingCommand()).toLowerCase()));
        assertEquals(stateHex().toLowerCase(), reply.get().toLowerCase());
    }

    @Test
    public void statusReplyLandingAfterTheChannelIsTornDownIsDropped() throws Exception {
        startBroker();
        logInAndJoin();
        CloudSession.await(() -> control().isReady());
        connectDevice();
        shadowOf(Looper.getMainLooper()).idle();

        publishFromDevice("{\"type\":\"device.response\",\"body\":{\"value\":\"" + stateHex() + "\"}}");
        awaitMainTask();
        // awaitMainTask saw the broker thread post the reply, and runOneTask runs just that one
        // task.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // the control use case has posted the reply's device-online report to the main thread
        awaitMainTask();
        // The channel is torn down before the second posted task runs, and idle() then runs it
        // against the destroyed channel.
        manager.destroyMqtt();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void brokerDownTakesTheRetryPath() throws Exception {
        logInAndJoin();
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        // The listener is added right after joining, so the failed first connect is caught.
        manager.getMqttClient().addListener(new SocketListener() {
            @Override public void onFailure(Throwable t) { failures.add(t); }
            @Override public void onConnected() { }
            @Override public void onConnecting() { }
            @Override public void onDisconnect() { }
            @Override public void onFirstConnected() { }
            @Override public void onReceive(String topic, String message) { }
            @Override public void onSubscribe() { }
            @Override public void onUnSubscribe() { }
        });
        CloudSession.await(() -> !failures.isEmpty());
        // With no broker listening, the first failure is a connection exception and the client
        // stays disconnected.
        assertTrue(failures.get(0) instanceof MqttConnectException);
        assertFalse(manager.getMqttClient().isClientConnected());

        startBroker();
        // Once the broker is up, this check sets off the reconnect that the await below waits for.
        manager.checkMqttLoginInfoIsExpired();

        CloudSession.await(() -> control().isReady());
    }

    /** Logs in, then joins MQTT the way ConnectionManager.initConnection does for the account. */
    private LoginResponse logInAndJoin() throws Exception {
        // The email carries the broker port, so each test instance registers its own account.
        LoginResponse login = CloudSession.registerAndLogIn("mq" + brokerPort + "@example.com", "secret5");
        ConnectionManager.createConnectionManager(login);
        manager = ConnectionManager.getCurrent();
        // createConnectionManager's BLE flavour does not run initConnection (ConnectionManager:746)
        Method init = ConnectionManager.class.getDeclaredMethod("initConnection", String.class);
        init.setAccessible(true);
        init.invoke(manager, login.userUniID);
        return login;
    }

    private void loadBoundDevice() {
        SOModuleItem module = new SOModuleItem();
        module.macAddress = MAC;
        module.moduleID = "AK001-ZJ200";
        // The type 0x33 matches byte 1 of the state reply built by stateHex.
        module.deviceType = 0x33;
        CloudSession.value(WelrerioService.bindModule(module, null, "OpenRemote"));
        // The manager reloads the bound list, so find() sees the new module.
        manager.reLoadRemoteDeciceList();
        CloudSession.await(() -> find(MAC) != null);
    }

    /** Waits, without running it, until another thread has posted a task to the main looper. */
    private static void awaitMainTask() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // isIdle stays true until another thread queues a task, and the assertion fails the test
        // after 10 s.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private BaseDeviceInfo find(String mac) {
        return manager.getAllDeviceModules().stream().filter(d -> mac.equalsIgnoreCase(d.getMacAddress())).findFirst().orElse(null);
    }

    private static MqttControlUseCase control() {
        return ServiceRegistry.getInstance().get(MqttControlUseCase.class);
    }

    /** A 14-byte state reply: type 0x33, on, red. */
    private static String stateHex() {
        byte[] state = {(byte) 0x81, 0x33, 0x23, 0x61, 0x23, 0x01, (byte) 0xFF, 0, 0, 0, 0x05, 0, 0x0F, 0};
        // The last byte starts as 0 and is overwritten with the checksum before the hex string is
        // built.
        state[13] = ProtocolCommands.computeChecksum(state, 13);
        return HexUtils.bytesToHex(state);
    }

    /** The device's side of the broker. */
    private void connectDevice() throws Exception {
        if (device == null) {
            // The client id is unique per MAC, and null persistence keeps no session state on
            // disk.
            device = new MqttClient("tcp://127.0.0.1:" + brokerPort, "device-" + MAC, null);
            device.connect();
        }
    }

    private void publishFromDevice(String json) throws Exception {
        connectDevice();
        // Example topic: "<topicUuid>/AABBCCDDEE02/mh-device", with the uuid taken from the login
        // info the manager received.
        String topic = manager.getMqttClient().getLoginInfo().getTopicUuid() + "/" + MAC + "/mh-device";
        // Sent at QoS 1 and not retained, so only current subscribers get it.
        device.publish(topic, json.getBytes("UTF-8"), 1, false);
    }

    private void startBroker() throws Exception {
        Properties config = new Properties();
        config.put("host", "127.0.0.1");
        config.put("port", String.valueOf(brokerPort));
        // Anonymous clients, no persistence, telemetry or websocket listener, so the broker needs
        // nothing on disk or extra ports.
        config.put("allow_anonymous", "true");
        config.put("persistence_enabled", "false");
        config.put("telemetry_enabled", "false");
        config.put("websocket_port", "disabled");
        broker = new Server();
        broker.startServer(config);
    }

    private static int freePort() {
        // Port 0 asks the system for a free port; the socket closes on return, so the port is only
        // briefly reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stands for the Flutter side: the device updates posted on its bus. */
    public static class FlutterListener {
        final List<DeviceStateUpdateEvent> updates = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onUpdate(DeviceStateUpdateEvent event) {
            // Events that carry no devices are skipped, so an empty list means no real update
            // reached the bus.
            if (!event.getUpdateDevices().isEmpty()) {
                updates.add(event);
            }
        }
    }
}
