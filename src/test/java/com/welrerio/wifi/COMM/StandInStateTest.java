package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.CloudSession;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.TimerItem;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.flutter.bean.DefaultFlutterCommandSender;
import com.welrerio.wifi.flutter.bean.FlutterCommandWrap;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import common.ApiResult;
import util.HexUtils;
import welrerio.wifi.library.model.Module;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.device.LedControllerStandIn;

/**
 * Over TCP to the stand-in: read its state, change it with power / colour / mode
 * commands and read the change back; a bad checksum or a silent device gives the error result.
 * The manager tests go through the connection ConnectionManager makes for a found module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class StandInStateTest {
    private LedControllerStandIn standIn;
    private BaseDeviceInfo device;
    private ConnectionManager manager;

    @Before
    public void setUp() throws Exception {
        standIn = StandInDevice.start(10);
        device = StandInDevice.deviceFor(standIn, 10);
    }

    @After
    public void tearDown() {
        if (manager != null) manager.Close();
        standIn.stop();
    }

    /** Hands the stand-in to the manager as discovery does and waits until it is connected. */
    private BaseDeviceInfo connectThroughManager() throws Exception {
        ConnectionManager.createConnectionManager(null);
        manager = ConnectionManager.getCurrent();
        Module module = new Module();
        module.setMacAddress(standIn.getMacAddress());
        module.setIp(StandInDevice.ADDRESS);
        module.setModuleId(standIn.getModuleId());
        manager.onFoundModule(null, module);
        // The test waits until the manager lists the device and reports it LocalConnected.
        CloudSession.await(() -> managed() != null
                && managed().getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
        return managed();
    }

    /**
     * Looks up the manager's entry by MAC address on each call and returns null until the device
     * has been added.
     */
    private BaseDeviceInfo managed() {
        for (BaseDeviceInfo d : manager.getAllDeviceModules()) {
            if (standIn.getMacAddress().equals(d.getMacAddress())) return d;
        }
        return null;
    }

    private DeviceState readState() {
        ApiResult result = TimerCommands.sendExpectLength(device, ProtocolCommands.buildPingCommand(), 14);
        // The result message is the assertion text, so a failed read shows why.
        assertEquals(result.getMessage(), 0, result.getCode());
        return ProtocolCommands.ResponseParser.parseState((byte[]) result.getData(), false);
    }

    private void send(byte[] command) throws Exception {
        // Counts the commands logged before this send, so the wait below can tell when the new one
        // arrives.
        int before = standIn.getReceivedCommands().size();
        LedCommandClient client = new LedCommandClient(StandInDevice.ADDRESS);
        // A new client is opened for each send, and isAvailable must succeed on port 5577 before
        // anything is written.
        assertTrue(client.isAvailable(5577));
        client.sendCommand(command);
        long end = System.currentTimeMillis() + 3000;
        // Polls every 20 ms for up to 3 s; after that the method returns anyway and the calling
        // test's own checks decide.
        while (standIn.getReceivedCommands().size() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        client.release();
    }

    @Test
    public void readsState() {
        DeviceState state = readState();
        assertNotNull(state);
        assertEquals(0x33, state.getCount());
        assertFalse(state.isReady());
    }

    @Test
    public void powerCommandComesBackInNextState() throws Exception {
        send(ProtocolCommands.buildPowerCommand(true, false));
        assertTrue(standIn.isPowerOn());
        assertTrue(readState().isReady());
    }

    @Test
    public void colourCommandComesBackInNextState() throws Exception {
        send(ProtocolCommands.buildModeToggleCommand(200, 100, 50, false));
        DeviceState state = readState();
        // Colour bytes are signed in Java, so 200 reads back as -56; masking with 255 gives 200
        // again.
        assertEquals(200, state.red & 255);
        assertEquals(100, state.green & 255);
        assertEquals(50, state.blue & 255);
    }

    @Test
    public void modeCommandComesBackInNextState() throws Exception {
        send(ProtocolCommands.buildEffectSpeedCommand(0x25, 5, false));
        assertEquals(0x25, standIn.getMode());
        DeviceState state = readState();
        assertEquals(0x25, state.mode & 255);
        assertEquals(5, state.speed & 255);
    }

    @Test
    public void switchTimersSentComeBackFromTheDevice() throws Exception {
        ArrayList<TimerItem> timers = new ArrayList<>();
        // Four enabled timers at hours 7, 8, 9 and 10, each with action 35, the on action.
        for (int i = 0; i < 4; i++) {
            TimerItem t = new TimerItem();
            t.enabled = true;
            t.hour = 7 + i;
            t.action = 35;
            timers.add(t);
        }
        send(ProtocolCommands.buildTimerGroupCommand(timers));
        ApiResult result = TimerCommands.getUnfilteredTimers(device);
        assertEquals(result.getMessage(), 0, result.getCode());
        ArrayList read = (ArrayList) result.getData();
        assertEquals(4, read.size());
        // The last timer read back has hour 7 + 3 = 10, so order and values survive the round
        // trip.
        assertEquals(10, ((TimerItem) read.get(3)).hour);
        assertEquals(35, ((TimerItem) read.get(3)).action);
    }

    @Test
    public void badChecksumIsNotTakenAsState() {
        standIn.setCorruptReplies(true);
        ApiResult result = TimerCommands.sendExpectLength(device, ProtocolCommands.buildPingCommand(), 14);
        // the frame or raw reply fails its checksum: no 14-byte state, or one the parser refuses
        assertTrue(result.getCode() != 0 || ProtocolCommands.ResponseParser.parseState((byte[]) result.getData(), false) == null);
    }

    @Test
    public void silentDeviceGivesError() {
        standIn.setSilent(true);
        ApiResult result = TimerCommands.sendExpectLength(device, ProtocolCommands.buildPingCommand(), 14);
        assertTrue(result.getCode() != 0);
        assertNull(result.getData());
    }

    /** A request that times out while packets still arrive returns the bytes it holds, whole. */
    @Test
    public void timedOutRequestKeepsItsBytesWhileMoreArrive() throws Exception {
        LedCommandClient client = new LedCommandClient(StandInDevice.ADDRESS);
        assertTrue(client.isAvailable(5577));
        byte[] packet = new byte[64];
        Arrays.fill(packet, (byte) 7);
        AtomicBoolean done = new AtomicBoolean();
        // The reader floods the client with 64-byte packets of 7s until the test sets done.
        Thread reader = new Thread(() -> {
            while (!done.get()) client.onReceived(packet, packet.length);
        });
        reader.start();
        try {
            // the power command has no reply: only the reader's packets come in
            byte[] reply = client.sendChunk(ProtocolCommands.buildPowerCommand(true, false), 200, Integer.MAX_VALUE);
            assertTrue(reply.length > 0);
            // Every byte being 7 shows that no other bytes were mixed into the reply.
            for (byte b : reply) assertEquals(7, b);
        } finally {
            // The reader is stopped and joined before release, so it cannot feed a released
            // client.
            done.set(true);
            reader.join();
            client.release();
        }
    }

    @Test
    public void managerConnectionReadsState() throws Exception {
        BaseDeviceInfo connected = connectThroughManager();
        assertEquals(BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi, connected.getConnectionStatus());
        assertNotNull(manager.getClient(connected));
        assertEquals(0x33, connected.getDeviceState().getCount());
        assertFalse(connected.getDeviceState().isReady());
    }

    @Test
    public void queuedCommandComesBackInManagerStateRead() throws Exception {
        BaseDeviceInfo connected = connectThroughManager();
        // the Flutter command path: QuerySender queue, then the manager's TCP client
        DefaultFlutterCommandSender sender = new DefaultFlutterCommandSender();
        ControlMessages.CommInfo info = new ControlMessages.CommInfo();
        // Not immediate, so the command goes through the sender's queue rather than straight out.
        info.setIsImmediately(false);
        HashMap<String, Object> cmd = new HashMap<>();
        cmd.put("hex", HexUtils.bytesToHex(ProtocolCommands.buildPowerCommand(true, false)));
        info.setCmd(cmd);
        sender.send(Collections.singletonList(new FlutterCommandWrap(connected, info)), null);
        long end = System.currentTimeMillis() + 3000;
        while (!standIn.isPowerOn() && System.currentTimeMillis() < end) Thread.sleep(20);
        sender.destroy();
        assertTrue(standIn.isPowerOn());

        // A state refresh through the manager must then show the device ready.
        manager.refreshDevicesState(Collections.singletonList(connected.getMacAddress()));
        CloudSession.await(() -> managed().getDeviceState().isReady());
    }

    /** The list's status line reads the mode byte: static colour, then a pattern. */
    @Test
    public void listStatusFollowsModeOfState() throws Exception {
        // Switched on before connecting, so the first state the manager reads is already on.
        send(ProtocolCommands.buildPowerCommand(true, false));
        BaseDeviceInfo connected = connectThroughManager();
        assertEquals(BaseDeviceInfo.StatusModeType.StatusModeType_RGB, connected.getStatusModeType());
        String dynamic = App.getInstance().getString(StringIds.dynamicModeLabel);
        assertFalse(connected.getStatusText().contains(dynamic));
        // Mode 0x25 at speed 5 is sent directly, then the manager refreshes, and the status text
        // must end with the dynamic mode label.
        send(ProtocolCommands.buildEffectSpeedCommand(0x25, 5, false));
        manager.refreshDevicesState(Collections.singletonList(connected.getMacAddress()));
        CloudSession.await(() -> managed().getStatusText().endsWith(", " + dynamic));
    }

    @Test
    public void silentDeviceTakesManagerReconnectPath() throws Exception {
        BaseDeviceInfo connected = connectThroughManager();
        ControllerClient first = manager.getClient(connected);
        standIn.setSilent(true);
        standIn.dropConnections();
        CloudSession.await(() -> manager.getClient(managed()) != first && standIn.getConnectionCount() == 1);
        assertNotSame(first, manager.getClient(managed()));
        assertEquals(BaseDeviceInfo.ConnectionStatusLocal.LocalConnecting, managed().getLocalStatus());
    }
}
