/*
 * Fetches clock, timer and status data from a lighting controller and sends raw commands to it.
 * Every method that takes a BaseDeviceInfo first picks a ClientTransport from the device's
 * connection status and the current ConnectionManager, then checks that the transport is
 * reachable. It then sends one or two commands built by ProtocolCommands and either decodes the
 * reply with ResponseParser or returns the raw bytes. Results and failures both come back in a
 * common.ApiResult: a failed connection or an empty reply sets a fixed error text, an exception
 * sets its message, and a finally block releases the transport on every path. The class has no
 * fields, so calls share no state here.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.COMM.ClientTransport;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.ControllerClient;
import com.welrerio.wifi.COMM.LedCommandClient;
import com.welrerio.wifi.COMM.ProtocolClient;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands.ResponseParser;
import com.welrerio.wifi.COMM.SyncDeviceCommander;
import com.welrerio.wifi.COMM.ble.BleAppConnection;
import com.welrerio.wifi.COMM.ble.BleSdkConnection;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.Type.Digital_Light_0xd1;
import com.welrerio.wifi.Model.ScheduleEntry;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.flutter.bean.ble.BleAppConnectionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * One-shot request helpers: each call opens a transport to the device (port 5577),
 * sends a single query, parses the reply and releases the transport again.
 */
public abstract class TimerCommands {
    /**
     * Returns the device clock as a Calendar in the result's data. The timer-list methods below
     * end with this same clock query, so a change to the command, the 3000 ms wait or the 12-byte
     * reply length here should be made there as well.
     */
    public static common.ApiResult getClock(BaseDeviceInfo deviceInfo) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        // Transport choice: a Wi-Fi device reuses the manager's client when it is a
        // ProtocolClient, wrapped in a SyncDeviceCommander, and otherwise gets a new
        // LedCommandClient addressed by its alias. A BLE device uses BleAppConnection or
        // BleSdkConnection, depending on the kind of the current ConnectionManager. Every
        // device-based method below repeats this block unchanged.
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            // getClient is consulted only for Wi-Fi devices, and its type decides between reusing
            // that client and opening a new one by alias.
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(deviceInfo.getAlias());
            }
        } else if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            // This branch covers every status that is neither local Wi-Fi nor local BLE, so such a
            // device is still tried over a LedCommandClient by alias.
            transport = new LedCommandClient(deviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(deviceInfo);
        } else {
            transport = new BleSdkConnection(deviceInfo);
        }
        // The early returns inside the try still pass through finally, so the transport is
        // released whether the call succeeds, fails the reachability check, gets no data or
        // throws.
        try {
            // isAvailable takes only the port; the methods that accept a caller timeout use
            // isConnectedTo instead.
            if (!transport.isAvailable(5577)) {
                result.setError("Connection failed!");
                return result;
            }
            // The light command is sent with a 3000 ms wait and 12 as the expected reply length. A
            // null Calendar from the parser means the reply could not be read as a clock.
            Calendar clock = ResponseParser.parseClock(transport.sendChunk(ProtocolCommands.buildLightCommand(false), 3000, 12));
            if (clock == null) {
                result.setError("Response empty");
                return result;
            }
            result.setData(clock);
        } catch (Exception e) {
            result.setError(e.getMessage());
            return result;
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Shortcut for getTimersWithClock with an expected reply length of 88, which selects the
     * parseTimerDetails layout.
     */
    public static common.ApiResult getTimers(BaseDeviceInfo deviceInfo) {
        return getTimersWithClock(deviceInfo, 88);
    }

    /**
     * Returns a ScheduleEntry holding the timers that are still in the future plus the device
     * clock, read in two exchanges over one transport. expectedLength is both the reply length
     * passed to sendChunk and the switch between parsers: 100 picks parseTimerItems, and any other
     * value picks parseTimerDetails. For example, getTimers passes 88, so the reply is read with
     * parseTimerDetails.
     */
    public static common.ApiResult getTimersWithClock(BaseDeviceInfo deviceInfo, int expectedLength) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(deviceInfo.getAlias());
            }
        } else if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(deviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(deviceInfo);
        } else {
            transport = new BleSdkConnection(deviceInfo);
        }
        try {
            if (!transport.isAvailable(5577)) {
                result.setError("Connection failed!");
                return result;
            }
            byte[] statusCmd = ProtocolCommands.buildQueryTimersCommand(false);
            // The timer query gets a 5000 ms wait, longer than the 3000 ms used for the clock
            // query that follows.
            byte[] reply = transport.sendChunk(statusCmd, 5000, expectedLength);
            // a 100-byte reply uses a different timer layout
            ArrayList timers = expectedLength == 100 ? ResponseParser.parseTimerItems(reply) : ResponseParser.parseTimerDetails(reply);
            // A null list means the reply could not be parsed. An empty list is not an error and
            // yields a ScheduleEntry with no items.
            if (timers == null) {
                result.setError("Response empty");
                return result;
            }
            // Only entries whose isInFuture returns true are kept; the full parsed list is
            // dropped.
            ArrayList futureTimers = new ArrayList();
            Iterator it = timers.iterator();
            while (it.hasNext()) {
                TimerDetailItem timerDetailItem = (TimerDetailItem) it.next();
                if (timerDetailItem.isInFuture()) {
                    futureTimers.add(timerDetailItem);
                }
            }
            // The clock is fetched after the timers, on the same transport and before release. If
            // this second reply cannot be parsed, the whole call fails with "Response empty" and
            // the timers already filtered are discarded.
            Calendar clock = ResponseParser.parseClock(transport.sendChunk(ProtocolCommands.buildLightCommand(false), 3000, 12));
            if (clock == null) {
                result.setError("Response empty");
                return result;
            }
            // Items and time are set directly on the public fields; the result's data is the
            // ScheduleEntry, not a list.
            ScheduleEntry scheduleEntry = new ScheduleEntry();
            scheduleEntry.items = futureTimers;
            scheduleEntry.time = clock;
            result.setData(scheduleEntry);
        } catch (Exception e) {
            result.setError(e.getMessage());
            return result;
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Same two-step flow as getTimersWithClock, for a 58-byte timer reply decoded by
     * parseTimerDetailsB, with one extra side effect on the passed device object.
     */
    public static common.ApiResult getTimerListV58(BaseDeviceInfo deviceInfo) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(deviceInfo.getAlias());
            }
        } else if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(deviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(deviceInfo);
        } else {
            transport = new BleSdkConnection(deviceInfo);
        }
        try {
            if (!transport.isAvailable(5577)) {
                result.setError("Connection failed!");
                return result;
            }
            ArrayList timers = ResponseParser.parseTimerDetailsB(transport.sendChunk(ProtocolCommands.buildQueryTimersCommand(false), 5000, 58));
            if (timers == null) {
                result.setError("Response empty");
                return result;
            }
            ArrayList futureTimers = new ArrayList();
            Iterator it = timers.iterator();
            while (it.hasNext()) {
                TimerDetailItem timerDetailItem = (TimerDetailItem) it.next();
                if (timerDetailItem.isInFuture()) {
                    futureTimers.add(timerDetailItem);
                }
            }
            Calendar clock = ResponseParser.parseClock(transport.sendChunk(ProtocolCommands.buildLightCommand(false), 3000, 12));
            if (clock == null) {
                result.setError("Response empty");
                return result;
            }
            // For a Digital_Light_0xd1 device the fetched clock is also stored on the device
            // object, so a caller holding that object sees the new clock. This happens only after
            // both replies were parsed; a failure leaves the device untouched.
            if (deviceInfo instanceof Digital_Light_0xd1) {
                ((Digital_Light_0xd1) deviceInfo).setClock(clock);
            }
            ScheduleEntry scheduleEntry = new ScheduleEntry();
            scheduleEntry.items = futureTimers;
            scheduleEntry.time = clock;
            result.setData(scheduleEntry);
        } catch (Exception e) {
            result.setError(e.getMessage());
            return result;
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Variant for a 106-byte timer reply decoded by parseTimerDetailsC. Filtering, the clock query
     * and the result shape match getTimersWithClock.
     */
    public static common.ApiResult getTimerListV106(BaseDeviceInfo deviceInfo) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(deviceInfo.getAlias());
            }
        } else if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(deviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(deviceInfo);
        } else {
            transport = new BleSdkConnection(deviceInfo);
        }
        try {
            if (!transport.isAvailable(5577)) {
                result.setError("Connection failed!");
                return result;
            }
            ArrayList timers = ResponseParser.parseTimerDetailsC(transport.sendChunk(ProtocolCommands.buildQueryTimersCommand(false), 5000, 106));
            if (timers == null) {
                result.setError("Response empty");
                return result;
            }
            ArrayList futureTimers = new ArrayList();
            Iterator it = timers.iterator();
            while (it.hasNext()) {
                TimerDetailItem timerDetailItem = (TimerDetailItem) it.next();
                if (timerDetailItem.isInFuture()) {
                    futureTimers.add(timerDetailItem);
                }
            }
            Calendar clock = ResponseParser.parseClock(transport.sendChunk(ProtocolCommands.buildLightCommand(false), 3000, 12));
            if (clock == null) {
                result.setError("Response empty");
                return result;
            }
            ScheduleEntry scheduleEntry = new ScheduleEntry();
            scheduleEntry.items = futureTimers;
            scheduleEntry.time = clock;
            result.setData(scheduleEntry);
        } catch (Exception e) {
            result.setError(e.getMessage());
            return result;
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Variant for a 94-byte timer reply decoded by parseTimerDetailsD. Filtering, the clock query
     * and the result shape match getTimersWithClock.
     */
    public static common.ApiResult getTimerListV94(BaseDeviceInfo deviceInfo) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(deviceInfo.getAlias());
            }
        } else if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(deviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(deviceInfo);
        } else {
            transport = new BleSdkConnection(deviceInfo);
        }
        try {
            if (!transport.isAvailable(5577)) {
                result.setError("Connection failed!");
                return result;
            }
            ArrayList timers = ResponseParser.parseTimerDetailsD(transport.sendChunk(ProtocolCommands.buildQueryTimersCommand(false), 5000, 94));
            if (timers == null) {
                result.setError("Response empty");
                return result;
            }
            ArrayList futureTimers = new ArrayList();
            Iterator it = timers.iterator();
            while (it.hasNext()) {
                TimerDetailItem timerDetailItem = (TimerDetailItem) it.next();
                if (timerDetailItem.isInFuture()) {
                    futureTimers.add(timerDetailItem);
                }
            }
            Calendar clock = ResponseParser.parseClock(transport.sendChunk(ProtocolCommands.buildLightCommand(false), 3000, 12));
            if (clock == null) {
                result.setError("Response empty");
                return result;
            }
            ScheduleEntry scheduleEntry = new ScheduleEntry();
            scheduleEntry.items = futureTimers;
            scheduleEntry.time = clock;
            result.setData(scheduleEntry);
        } catch (Exception e) {
            result.setError(e.getMessage());
            return result;
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Variant for an 88-byte timer reply decoded by parseTimerDetailsAlt. getTimers expects 88
     * bytes from the same query command but decodes them with parseTimerDetails, so choosing
     * between the two methods chooses the parser, not the reply length.
     */
    public static common.ApiResult getTimerListV88(BaseDeviceInfo deviceInfo) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(deviceInfo.getAlias());
            }
        } else if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(deviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(deviceInfo);
        } else {
            transport = new BleSdkConnection(deviceInfo);
        }
        try {
            if (!transport.isAvailable(5577)) {
                result.setError("Connection failed!");
                return result;
            }
            ArrayList timers = ResponseParser.parseTimerDetailsAlt(transport.sendChunk(ProtocolCommands.buildQueryTimersCommand(false), 5000, 88));
            if (timers == null) {
                result.setError("Response empty");
                return result;
            }
            ArrayList futureTimers = new ArrayList();
            Iterator it = timers.iterator();
            while (it.hasNext()) {
                TimerDetailItem timerDetailItem = (TimerDetailItem) it.next();
                if (timerDetailItem.isInFuture()) {
                    futureTimers.add(timerDetailItem);
                }
            }
            Calendar clock = ResponseParser.parseClock(transport.sendChunk(ProtocolCommands.buildLightCommand(false), 3000, 12));
            if (clock == null) {
                result.setError("Response empty");
                return result;
            }
            ScheduleEntry scheduleEntry = new ScheduleEntry();
            scheduleEntry.items = futureTimers;
            scheduleEntry.time = clock;
            result.setData(scheduleEntry);
        } catch (Exception e) {
            result.setError(e.getMessage());
            return result;
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Returns the parsed timer list as data, without the isInFuture filter and without a clock
     * query. It sends buildPowerAltCommand rather than the timer query used above and expects a
     * 56-byte reply, which parseTimerGroup decodes.
     */
    public static common.ApiResult getUnfilteredTimers(BaseDeviceInfo deviceInfo) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(deviceInfo.getAlias());
            }
        } else if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(deviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(deviceInfo);
        } else {
            transport = new BleSdkConnection(deviceInfo);
        }
        try {
            if (!transport.isAvailable(5577)) {
                result.setError("Connection failed!");
                return result;
            }
            ArrayList timers = ResponseParser.parseTimerGroup(transport.sendChunk(ProtocolCommands.buildPowerAltCommand(false), 5000, 56));
            if (timers == null) {
                result.setError("Response empty");
                return result;
            }
            result.setData(timers);
        } catch (Exception e) {
            result.setError(e.getMessage());
            return result;
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Returns only the in-future timers as a plain list, with no clock query and no ScheduleEntry.
     * The command is buildAltOnOffCommand with a 100-byte reply decoded by parseTimerItems, the
     * same parser getTimersWithClock uses for length 100.
     */
    public static common.ApiResult getEnabledTimers(BaseDeviceInfo deviceInfo) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(deviceInfo.getAlias());
            }
        } else if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(deviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(deviceInfo);
        } else {
            transport = new BleSdkConnection(deviceInfo);
        }
        try {
            if (!transport.isAvailable(5577)) {
                result.setError("Connection failed!");
                return result;
            }
            ArrayList timers = ResponseParser.parseTimerItems(transport.sendChunk(ProtocolCommands.buildAltOnOffCommand(false), 5000, 100));
            if (timers == null) {
                result.setError("Response empty");
                return result;
            }
            // Filtering works as in getTimersWithClock. A reply with no future entries returns an
            // empty list, not an error.
            ArrayList futureTimers = new ArrayList();
            Iterator it = timers.iterator();
            while (it.hasNext()) {
                TimerDetailItem timerDetailItem = (TimerDetailItem) it.next();
                if (timerDetailItem.isInFuture()) {
                    futureTimers.add(timerDetailItem);
                }
            }
            result.setData(futureTimers);
        } catch (Exception e) {
            result.setError(e.getMessage());
            return result;
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Sends the command from buildToggleAltCommand and returns the raw reply bytes as data,
     * without parsing. The caller's timeout is used both for the connection check and for the wait
     * on a 13-byte reply.
     */
    public static common.ApiResult sendRawCommand(BaseDeviceInfo deviceInfo, int timeout) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(deviceInfo.getAlias());
            }
        } else if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(deviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(deviceInfo);
        } else {
            transport = new BleSdkConnection(deviceInfo);
        }
        try {
            // isConnectedTo receives the caller's timeout, whereas isAvailable in the methods
            // above takes only the port.
            if (!transport.isConnectedTo(5577, timeout)) {
                result.setError("Connection failed!");
                return result;
            }
            byte[] reply = transport.sendChunk(ProtocolCommands.buildToggleAltCommand(), timeout, 13);
            // Only a null reply is rejected. A reply of any other length is returned as it is, so
            // the caller must check its size.
            if (reply == null) {
                result.setError("Response empty");
                return result;
            }
            result.setData(reply);
        } catch (Exception e) {
            result.setError(e.getMessage());
            return result;
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Sends the status command built from option and extended and returns the raw reply bytes.
     * extended also sets the expected length: true expects 66 bytes, and false expects 5.
     */
    public static common.ApiResult queryBytes(BaseDeviceInfo deviceInfo, int timeout, boolean option, boolean extended) {
        int expectedLength;
        ClientTransport transport;
        byte[] reply;
        common.ApiResult result = new common.ApiResult();
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(deviceInfo.getAlias());
            }
        } else if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(deviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(deviceInfo);
        } else {
            transport = new BleSdkConnection(deviceInfo);
        }
        try {
            if (!transport.isConnectedTo(5577, timeout)) {
                result.setError("Connection failed!");
                return result;
            }
            // option and extended are passed unchanged to buildStatusCommand. The expected length
            // chosen below must stay in step with the reply that command makes the device send.
            byte[] queryCommand = ProtocolCommands.buildStatusCommand(option, extended);
            if (extended) {
                expectedLength = 66;
            } else {
                expectedLength = 5;
            }
            reply = transport.sendChunk(queryCommand, timeout, expectedLength);
            if (reply == null) {
                result.setError("Response empty");
                return result;
            }
            result.setData(reply);
        } catch (Exception e) {
            result.setError(e.getMessage());
            return result;
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Generic exchange that sends a caller-built command and returns the raw reply. The caller
     * chooses both the expected reply length and the timeout used for connecting and waiting.
     */
    public static common.ApiResult sendPayload(BaseDeviceInfo deviceInfo, byte[] command, int expectedLength, int timeout) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(deviceInfo.getAlias());
            }
        } else if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(deviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(deviceInfo);
        } else {
            transport = new BleSdkConnection(deviceInfo);
        }
        try {
            if (!transport.isConnectedTo(5577, timeout)) {
                result.setError("Connection failed!");
                return result;
            }
            // The reply is not checked against expectedLength here. sendExpectLength, by contrast,
            // rejects a reply of the wrong size.
            byte[] reply = transport.sendChunk(command, timeout, expectedLength);
            if (reply == null) {
                result.setError("Response empty");
                return result;
            }
            result.setData(reply);
        } catch (Exception e) {
            result.setError(e.getMessage());
            return result;
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Plain alias of getDeviceState with the same arguments.
     */
    public static common.ApiResult queryDeviceState(String ipAddress, int timeout) {
        return getDeviceState(ipAddress, timeout);
    }

    /**
     * Queries a device by IP address rather than by BaseDeviceInfo, so no connection status is
     * consulted. A LedCommandClient is always used, never a BLE transport or the manager's shared
     * client. The ping reply, expected to be 14 bytes, is decoded into a DeviceState by parseState
     * with its second argument set to false.
     */
    public static common.ApiResult getDeviceState(String ipAddress, int timeout) {
        common.ApiResult result = new common.ApiResult();
        LedCommandClient client = new LedCommandClient(ipAddress);

        try {
            if (!client.isConnectedTo(5577, timeout)) {
                result.setError("Connection failed!");
                return result;
            } else {
                byte[] response = client.sendChunk(ProtocolCommands.buildPingCommand(), timeout, 14);
                DeviceState state = ResponseParser.parseState(response, false);
                if (state == null) {
                    result.setError("Response empty");
                    return result;
                } else {
                    result.setData(state);
                    // The success and failure returns here still run the finally block, so the
                    // client is released before the result reaches the caller.
                    return result;
                }
            }
        } catch (Exception e) {
            // Unlike the device-based methods, this catch does not return. Control goes through
            // finally and then to the final return of the same result.
            result.setError(e.getMessage());
        } finally {
            client.release();
        }

        return result;
    }

    /**
     * Sends a command with sendWithTimeout, whose wait is not set here, and accepts the reply only
     * if its length is exactly expectedLength.
     */
    public static common.ApiResult sendExpectLength(BaseDeviceInfo deviceInfo, byte[] command, int expectedLength) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(deviceInfo.getAlias());
            }
        } else if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(deviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(deviceInfo);
        } else {
            transport = new BleSdkConnection(deviceInfo);
        }
        try {
            if (!transport.isAvailable(5577)) {
                result.setError("Connection failed!");
                return result;
            }
            byte[] reply = transport.sendWithTimeout(command, expectedLength);
            // A null reply and a reply of the wrong length are both reported as "Connection
            // failed!" rather than "Response empty". For example, with expectedLength 14, a
            // 12-byte reply is rejected and its bytes are not returned.
            if (reply == null || reply.length != expectedLength) {
                result.setError("Connection failed!");
                return result;
            }
            result.setData(reply);
        } catch (Exception e) {
            result.setError(e.getMessage());
            return result;
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Sends the query-status command and returns the raw reply bytes, leaving decoding to the
     * caller. It expects 14 bytes and waits for them with the caller's timeout.
     */
    public static common.ApiResult getRawTimerData(BaseDeviceInfo baseDeviceInfo, int timeout) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        if (baseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(baseDeviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(baseDeviceInfo.getAlias());
            }
        } else if (baseDeviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(baseDeviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(baseDeviceInfo);
        } else {
            transport = new BleSdkConnection(baseDeviceInfo);
        }
        try {
            if (!transport.isConnectedTo(5577, timeout)) {
                result.setError("Connection failed!");
                return result;
            }
            byte[] reply = transport.sendChunk(ProtocolCommands.buildQueryStatusCommand(false), timeout, 14);
            // Only null is rejected here; replies of other lengths pass through.
            if (reply == null) {
                result.setError("Response empty");
                return result;
            }
            result.setData(reply);
        } catch (Exception e) {
            result.setError(e.getMessage());
            return result;
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Sends the toggle command, waits up to 5000 ms for a 7-byte reply and returns the result of
     * parseElectrifyStates as data.
     */
    public static common.ApiResult getTimerSettings(BaseDeviceInfo baseDeviceInfo) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        if (baseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(baseDeviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(baseDeviceInfo.getAlias());
            }
        } else if (baseDeviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(baseDeviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(baseDeviceInfo);
        } else {
            transport = new BleSdkConnection(baseDeviceInfo);
        }
        try {
            if (!transport.isAvailable(5577)) {
                result.setError("Connection failed!");
                return result;
            }
            // There is no null check here, so whatever the parser returns, null included, becomes
            // the data with no error set. An exception from the send or the parser still sets the
            // error.
            result.setData(ResponseParser.parseElectrifyStates(transport.sendChunk(ProtocolCommands.buildToggleCommand(false), 5000, 7)));
        } catch (Exception e) {
            result.setError(e.getMessage());
        } finally {
            transport.release();
        }
        return result;
    }

    /**
     * Writes a caller-built command with sendBytes and reads no reply. Success only means the send
     * did not throw, and the data is then Boolean.TRUE.
     */
    public static common.ApiResult writeCommand(BaseDeviceInfo baseDeviceInfo, byte[] command) {
        ClientTransport transport;
        common.ApiResult result = new common.ApiResult();
        if (baseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(baseDeviceInfo);
            if (client instanceof ProtocolClient) {
                transport = new SyncDeviceCommander((ProtocolClient) client);
            } else {
                transport = new LedCommandClient(baseDeviceInfo.getAlias());
            }
        } else if (baseDeviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            transport = new LedCommandClient(baseDeviceInfo.getAlias());
        } else if (ConnectionManager.getCurrent() instanceof BleAppConnectionManager) {
            transport = new BleAppConnection(baseDeviceInfo);
        } else {
            transport = new BleSdkConnection(baseDeviceInfo);
        }
        try {
            if (!transport.isAvailable(5577)) {
                result.setError("Connection failed!");
                return result;
            }
            transport.sendBytes(command);
            result.setData(Boolean.TRUE);
        } catch (Exception e) {
            // On an exception the data stays unset and the error holds the exception message.
            result.setError(e.getMessage());
        } finally {
            transport.release();
        }
        return result;
    }
}
