/*
 * Keeps the app's table of LED controller devices, keyed by MAC address, and the live links to
 * them: TCP controller clients, BLE connections and an MQTT client. startLoadDevices resets
 * everything through Close, then logs in or loads the cloud device list and starts a BLE scan for
 * stored devices. applyRemoteDeviceList merges the cloud list into the table and starts a local
 * TCP connection when a device reports the same router SSID as the phone. The controller and BLE
 * listeners update each device's status and schedule retries through doReConnectionDelay. Changes
 * reach java.util.Observable observers through NotifyChanged and the Flutter side through
 * LedWifiAppApiManager, and widget rows are refreshed on a background scheduler. The static
 * _current holds the one instance that createConnectionManager builds.
 */
package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.ConnectionManager.LocalLoadingStatus.*;
import static com.welrerio.wifi.COMM.ConnectionManager.NotifyChangedType.*;
import static com.welrerio.wifi.COMM.ConnectionManager.RemoteLoadDevicesStatus.*;
import static com.welrerio.wifi.COMM.ConnectionManager.RemoteLoginStatus.*;

import org.greenrobot.eventbus.EventBus;
import event.SceneChangedEvent;
import org.greenrobot.eventbus.Subscribe;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.os.HandlerCompat;
import androidx.core.util.Pair;

import com.example.blelibrary.scan.LEDNetWFDevice;
import com.tencent.bugly.crashreport.CrashReport;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.COMM.ble.BleControlManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.flutter.bean.ble.BleAppConnectionManager;
import com.welrerio.wifi.flutter.plugin.LedWifiAppApiManager;

import remote.ErrorConsumer;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import util.HexUtils;
import app.device.dispatch.DeviceReplyDispatcher;
import scanner.DeviceManager;
import app.mqtt3.DeviceSyncManager;
import app.mqtt3.MqttClientProxy;
import usecase.MqttUseCase;
import registry.ServiceRegistry;
import app.device.mqtt.MqttControlUseCase;
import app.device.mqtt.MqttControlUseCaseImpl;
import app.user.DurationFormatter;
import app.user.AppSettings;
import app.user.Logger2;
import app.dao.DeviceInfoHelper;
import app.dao.WidgetConfigurationDao;
import common.ApiResult;
import app.model2.LocalGroup;
import app.model2.WidgetInfo;
import welrerio.wifi.library.model.Module;
import network.WifiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;

public class ConnectionManager extends Observable implements DeviceDiscover.DiscoverListener {
    /**
     * The local discovery run in progress, if any; every path that drops it first detaches the
     * listener and aborts it, so a finished run cannot report modules late.
     */
    private DeviceDiscover _dicserver;
    /**
     * Alias of this, used inside anonymous callbacks and as the monitor in doReConnectionDelay.
     */
    private ConnectionManager selfRef = this;
    /**
     * SSID recorded by startLoadDevices. applyRemoteDeviceList compares it case-insensitively with
     * each module's router SSID, and the Wi-Fi receiver uses the empty value to mean that no
     * network was known.
     */
    private String _currentSSID;
    /**
     * Set by WifiChangeBroadcastReceiver and cleared by startLoadDevices; callers poll it through
     * hasNetWorkChanged.
     */
    private boolean _hasNetWorkChanged;
    private LocalLoadingStatus _localLoadingStatus;
    private RemoteLoadDevicesStatus _remoteLoadDevicesStatus;
    private WifiChangeBroadcastReceiver _wifiChangeBroadcastReceiver;
    /**
     * Instance built by createConnectionManager; getCurrent returns null until then.
     */
    private static ConnectionManager _current = null;
    private DeviceManager bleDiscover;
    /**
     * One TCP client per MAC: ReConnection disconnects any previous client before putting the new
     * one under the same key. Close replaces the map with an empty one.
     */
    private LinkedHashMap<String, ControllerClient> moduleTCLClients;
    /**
     * Main device table, keyed by MAC, except for the entries discoverBleDevices adds under the
     * stored record's name. Most writers hold lockObject_list, but the read helpers such as
     * getAllDeviceModules iterate it without the lock.
     */
    private HashMap<String, BaseDeviceInfo> deviceInfoList;
    /**
     * Devices whose BLE connection reported onConnected; discoverBleDevices reuses these objects
     * instead of building new ones.
     */
    private HashMap<String, BaseDeviceInfo> bleDeviceInfoList;
    private RemoteLoginStatus _remoteLoginStatus;
    private final static Object lockObject = new Object();
    /**
     * Guards deviceInfoList and moduleTCLClients whenever entries are added, replaced or sent
     * through.
     */
    private final static Object lockObject_list = new Object();

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the manager, and reconnection runnables run on that thread.
     */
    private Handler _handlerDoReConnection = new Handler();
    /**
     * At most one pending reconnection runnable per MAC, so that Close and doReConnectionDelay can
     * cancel it.
     */
    private HashMap<String, Runnable> _runnableDoReConnectionList;
    /**
     * Last error from a failed device load; getException falls back to a generic error while this
     * is null.
     */
    private RequestErrorException currentException;
    private MqttClientProxy mqttClient;
    private DeviceSyncManager mqttDevicesHosting;
    private String userUniId;

    /**
     * Single listener shared by every TCP controller client that ReConnection creates; it turns
     * client events into device status changes and observer notifications.
     */
    private ControllerClient.ControllerListener _lEDControllerClientListener = new ControllerClient.ControllerListener() {
        @Override
        public void onDataReceived(ControllerClient client, byte[] dataBuffer, int dataLength) {
            // Raw replies are not parsed here; the dispatcher routes them by client.
            DeviceReplyDispatcher.getInstance().dispatchReply(client, dataBuffer, dataLength);
        }

        // Connect timeout. The listener is detached first so a dead client cannot report again; a
        // fresh client comes from ReConnection.
        @Override
        public void onTimeout(ControllerClient client) {
            client.setListener(null);
            BaseDeviceInfo device = client.getDeviceInfo();
            Logger2.log("onConnecteFailed:" + client.ip + "   mac:" + device.getMacAddress());
            device.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalFailed);
            // getFlagsValue serves as the retry counter. From 0 the first three timeouts (counter
            // 1 to 3) retry at once, timeouts four to twenty (counter 4 to 20) retry after 10 s,
            // and once the counter reaches 20 no retry is scheduled at all.
            if (device.getFlagsValue() < 20) {
                device.setFlagsValue(device.getFlagsValue() + 1);
                if (device.getFlagsValue() < 4) {
                    ConnectionManager.this.doReConnectionDelay(device.getMacAddress(), 0l);
                } else {
                    ConnectionManager.this.doReConnectionDelay(device.getMacAddress(), 10000l);
                }
            }
            ConnectionManager.this.NotifyChanged(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged);
            LedWifiAppApiManager.notifyDeviceStatusChanged(device);
        }

        // First state report from a connected client; this is what marks a device as locally
        // connected.
        @Override
        public void onStateChanged(ControllerClient client, DeviceState state) {
            Log.i(TAG, "onConnected: " + client.getDeviceInfo().getMacAddress());
            BaseDeviceInfo device = client.getDeviceInfo();
            if (device == null)
                return;
            BaseDeviceInfo.ConnectionStatusLocal preStatus = device.getLocalStatus();
            // The value from getDelay is stored as the LED version further down.
            int phoneType = state.getDelay();

            // The device type is not known yet; derive it from the reported state
            if (device.getProtocolType() == 0) {
                // changeType may return a different object, so the table entry is replaced and the
                // client is re-pointed at the new object below; otherwise later lookups would
                // still find the untyped device.
                device = DeviceFactory.changeType(device, state.getCount());
                synchronized (lockObject_list) {
                    deviceInfoList.put(device.getMacAddress(), device);
                }
            }
            device.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
            // Resetting the counter gives a device that drops later three immediate retries again.
            device.setFlagsValue(0);
            device.setLedVersion(phoneType);
            device.setDeviceState(state);
            client.setDeviceInfo(device);

            // Saving and the clock sync run only on the transition into LocalConnected, so
            // repeated state reports from an already connected client do not resend the time.
            if (preStatus != BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
                DeviceInfoHelper.saveDevice(device, App.getInstance(), true);
                sendTimeSync(device);
            }
            ConnectionManager.this.NotifyChanged(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged);
            LedWifiAppApiManager.notifyDeviceStatusChanged(device);
        }

        // Lost link. Unlike a timeout, it resets the retry counter and reconnects at once.
        @Override
        public void onDisconnected(ControllerClient client) {
            client.setListener(null);
            BaseDeviceInfo device = client.getDeviceInfo();
            Logger2.log("onLostConnect:" + client.ip + "   mac:" + device.getMacAddress());
            device.setFlagsValue(0);
            device.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalFailed);
            ConnectionManager.this.doReConnectionDelay(device.getMacAddress(), 0l);
            ConnectionManager.this.NotifyChanged(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged);
            LedWifiAppApiManager.notifyDeviceStatusChanged(device);
        }

        // Later state pushes go through applyDeviceState, whose observer notification is delayed
        // and deduplicated instead of sent on every report.
        @Override
        public void onStateUpdated(ControllerClient client, DeviceState mDeviceState) {
            BaseDeviceInfo device = client.getDeviceInfo();
            if (device == null)
                return;
            applyDeviceState(device, mDeviceState);
            client.setDeviceInfo(device);
        }
    };

    /**
     * Status code set through setState: 0 after a successful load or when there is no account, 1
     * for a stored login without a token or error code 401, 2 for a login network error or error
     * code -1, and 3 for any other load error.
     */
    public int getNetWorkState() {
        return netWorkState;
    }

    private int netWorkState = 0;

    /**
     * The event is posted only when the code actually changes. The login reset applies when the
     * new code is 1.
     */
    public void setState(int state) {
        if (netWorkState != state) {
            EventBus.getDefault().post(new NetworkStateEvent());
        }
        // A stored login that is no longer valid puts the remote login status back to UnLogin,
        // which notifies observers twice through setRemoteLoginStatus.
        if (state == 1) {
            ConnectionManager.getCurrent().setRemoteLoginStatus(RemoteLoginStatus_UnLogin);
        }
        // Assigned last, so Observable observers that setRemoteLoginStatus calls synchronously
        // still read the previous code through getNetWorkState.
        netWorkState = state;
    }

    private static final String TAG = ConnectionManager.class.getName();
    /**
     * Handler on the main looper, used only to queue the delayed per-device notifications of
     * applyDeviceState.
     */
    private Handler stateUpdateHandler = HandlerCompat.createAsync(Looper.getMainLooper());

    public static ConnectionManager getCurrent() {
        return _current;
    }

    /**
     * Fetches the account's bound devices from the cloud and passes them to onRemoteDevicesLoaded;
     * the loading status is set before the request so isLoading turns true.
     */
    private void loadRemoteDevices() {
        // In AP mode there is no route to the cloud, so the method returns without touching any
        // status. The check also records the current SSID.
        if (checkApModeNoPost()) {
            return;
        }
        // A view of the table taken before the request; the error path walks it to mark devices
        // offline.
        final Collection deviceList = deviceInfoList.values();
        setRemoteLoadDevicesStatus(RemoteLoadDevicesStatus_LoadingDevices);
        WelrerioService.getMyBindDevices2()
                .subscribe(result -> {
                    onRemoteDevicesLoaded(result);
                }, new ErrorConsumer() {
                    @Override
                    public void onError(RequestErrorException e) {
                        // On failure the status becomes LoadFailed, every device in the view is
                        // marked remote-offline and the error code is turned into a network state
                        // code.
                        setRemoteLoadDevicesStatus(RemoteLoadDevicesStatus_LoadFailed);
                        Iterator i = deviceList.iterator();
                        while (i.hasNext()) {
                            BaseDeviceInfo baseDeviceInfo = (BaseDeviceInfo) i.next();
                            baseDeviceInfo.setRemoteStatus(BaseDeviceInfo.ConnectionStatusRemote.RemoteOffLine);
                        }
                        setState(e);
                    }
                });
    }

    private void sendTimeSync(BaseDeviceInfo device) {
        Calendar nowDate = java.util.Calendar.getInstance();
        // The year is sent as an offset from 2000, and the month is sent plus 1 because Calendar
        // months start at 0, so January goes out as 1.
        byte[] command = ProtocolCommands.buildScheduleCommand(nowDate.get(Calendar.YEAR) - 2000, nowDate.get(Calendar.MONTH) + 1, nowDate.get(Calendar.DAY_OF_MONTH), nowDate.get(Calendar.HOUR_OF_DAY), nowDate.get(Calendar.MINUTE), nowDate.get(Calendar.SECOND), ProtocolCommands.wrapIndexBack(nowDate.get(Calendar.DAY_OF_WEEK)), false);
        // sendDataByDevice sends over both the TCP client, if one exists, and BLE, so the sync
        // reaches the device over whichever link is up.
        sendDataByDevice(device, command);
    }

    private void connectBle(BleWifiInfo device) {
        Log.i(TAG, " connectBle " + device.toString());
        // Only devices already in the table are connected over BLE; an unknown MAC is ignored.
        BaseDeviceInfo baseDeviceInfo = (BaseDeviceInfo) deviceInfoList.get(device.getMacAddress());
        if (baseDeviceInfo == null) {
            return;
        }
        BleControlManager.connectDevice(device, baseDeviceInfo, new BleControlManager.ConnectionListener() {
            @Override
            public void onStateChanged(DeviceState state) {
                Log.i(TAG, "onStateChange ");
                NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                LedWifiAppApiManager.notifyDeviceStatusChanged(baseDeviceInfo);
            }

            @Override
            public void onConnected() {
                Log.i(TAG, "onConnect " + ((BaseDeviceInfo) baseDeviceInfo).getConnectionStatus());
                // The device becomes part of the BLE table only when the connection succeeds, and
                // gets a clock sync straight away.
                bleDeviceInfoList.put(device.getMacAddress(), baseDeviceInfo);
                sendTimeSync(baseDeviceInfo);
            }

            @Override
            public void onDisconnected() {
                NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                LedWifiAppApiManager.notifyDeviceStatusChanged(baseDeviceInfo);
            }
        });
    }

    /**
     * Returns null for an unknown MAC; the lookup is not locked.
     */
    public BaseDeviceInfo findDeviceInfoByMacAddress(String macAddress) {
        return (BaseDeviceInfo) this.deviceInfoList.get(macAddress);
    }

    /**
     * Sets the crash-report user id, subscribes to EventBus, wires the BLE scanner and creates the
     * MQTT objects.
     */
    private void initConnection(String userUniId) {
        Log.i(TAG, "ConnectingManager init ");
        this.userUniId = userUniId;
        // With no account id, a local user id is reported only when local-only mode was saved;
        // otherwise the crash-report user id is left as it was.
        if (TextUtils.isEmpty(this.userUniId)) {
            if (AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false)) {
                CrashReport.setUserId(AppSettings.getInstance().getLocalUserId());
            }
        } else {
            CrashReport.setUserId(this.userUniId);
        }
        Logger2.log("CrashReport UserId end:" + CrashReport.getUserId());
        // Registration is needed for onSceneChange to receive SceneChangedEvent.
        EventBus.getDefault().register(this);
        bleDiscover = DeviceManager.getInstance();
        // Scanner results flow into onBleDeviceFound.
        bleDiscover.setOnDeviceFoundListener(device -> onBleDeviceFound(device));
        initMqtt();
    }

    /**
     * Creates the MQTT client on the first call or after destroyMqtt has cleared it, and builds a
     * new DeviceSyncManager on every call.
     */
    private void initMqtt() {
        if (mqttClient == null) {
            mqttClient = new MqttClientProxy();
            // As an observer, the MQTT client receives every NotifyChanged type this manager
            // sends.
            addObserver(mqttClient);
            // The control use case works on this client; isMqttControlEnable and the senders find
            // it in the registry.
            ServiceRegistry.getInstance().register(new MqttControlUseCaseImpl(mqttClient));
        }
        // Registered on every call, since destroyMqtt clears the whole registry.
        ServiceRegistry.getInstance().register(mqttClient);
        // States pushed over MQTT go through the same applyDeviceState path as local TCP updates.
        mqttDevicesHosting = new DeviceSyncManager(this, (baseDeviceInfo, deviceState) -> {
            applyDeviceState(baseDeviceInfo, deviceState);
        });
    }

    /**
     * The network code is reset to 0 before the list is merged, and the status becomes
     * LoadedSuccess only after the merge.
     */
    private void onRemoteDevicesLoaded(List value) {
        setState(0);
        applyRemoteDeviceList(value);
        setRemoteLoadDevicesStatus(RemoteLoadDevicesStatus_LoadedSuccess);
    }

    /**
     * Only scan results whose MAC is already in the table are used; each one is marked online and
     * connecting before connectBle starts the link.
     */
    private void onBleDeviceFound(LEDNetWFDevice deviceId) {
        BleWifiInfo device = new BleWifiInfo(deviceId);
        BaseDeviceInfo baseDeviceInfo = (BaseDeviceInfo) deviceInfoList.get(device.getMacAddress());
        if (baseDeviceInfo != null) {
            Log.i(TAG, "onFoundDevice : " + device.toString());
            DeviceInfoHelper.setDeviceOnline(baseDeviceInfo, true);
            baseDeviceInfo.setBleStatus(BaseDeviceInfo.ConnectionStatusBle.BleConnecting);
            connectBle(device);
            NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceListChanged);
        }
    }

    /**
     * True while any of the login, cloud load or local discovery steps is still running. Because
     * the constructor starts the login status at Logining, this is true from construction until
     * the login status changes.
     */
    public boolean isLoading() {
        return _remoteLoginStatus == RemoteLoginStatus_Logining
                || _remoteLoadDevicesStatus == RemoteLoadDevicesStatus_LoadingDevices
                || _localLoadingStatus == LocalLoadingStatus_Discoverying;
    }

    /**
     * Handles a hex reply from a cloud state query. The parsed state is applied only when the
     * device has no state yet or its current state was not produced by a local request, so a
     * locally obtained state wins. A reply that does not parse is ignored.
     */
    private void onStateQueried(BaseDeviceInfo deviceInfo, String replyHex) {
        DeviceState state = ProtocolCommands.ResponseParser.parseState(HexUtils.hexToBytes(replyHex), true);
        if (state != null) {
            if (deviceInfo.getDeviceState() == null || !deviceInfo.getDeviceState().isLocalRequest()) {
                Logger2.log("loadSendCommandAnsyByMacAddress OK:" + deviceInfo.getMacAddress());
                deviceInfo.setDeviceState(state);
                selfRef.NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                LedWifiAppApiManager.notifyDeviceStatusChanged(deviceInfo);
            }
        }
    }

    /**
     * Runs after the debounce delay in applyDeviceState. It notifies for the first device whose
     * MAC matches and does nothing if that MAC has left the table in the meantime.
     */
    private void onDeviceStateUpdate(String mac) {
        ArrayList<BaseDeviceInfo> devices = getAllDeviceModules();
        for (BaseDeviceInfo device : devices) {
            if (Objects.equals(mac, device.getMacAddress())) {
                Log.i(TAG, "onDeviceStateUpdate: " + mac);
                NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                LedWifiAppApiManager.notifyDeviceStatusChanged(device);
                break;
            }
        }
    }

    /**
     * Turns a cloud item into a local connection attempt through the same path as a discovered
     * module.
     */
    private void onLocalModuleFound(SOModuleItem item) {
        handleRemoteModule(item);
    }

    private static String getMacAddress(SOModuleItem item) {
        return item.macAddress;
    }

    /**
     * A null filter matches every device; otherwise the device is kept only when its MAC is in the
     * list, so a filter containing "AA" keeps just the device with MAC "AA".
     */
    private static boolean matchesFilter(List filter, BaseDeviceInfo device) {
        return filter == null || filter.contains(device.getMacAddress());
    }

    /**
     * Builds one query per device: a ping over the local TCP link when connected, otherwise over
     * MQTT or HTTP when the cloud reports the device online.
     */
    private ObservableSource<Pair<BaseDeviceInfo, DeviceState>> createStateQuery(final BaseDeviceInfo device) {
        io.reactivex.Observable<Pair<BaseDeviceInfo, DeviceState>> qObservable = io.reactivex.Observable.create(emitter -> {
            ApiResult result = new ApiResult();
            if (device.getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
                result = TimerCommands.sendExpectLength(device, ProtocolCommands.buildPingCommand(), 14);
            } else if (device.getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
                // The blocking call is allowed because the observable subscribes on the io
                // scheduler; an exception thrown here ends up in onErrorReturnItem below.
                final String res = isMqttControlEnable() ? (String) WelrerioService.sendMqttCommand(device.getMacAddress(), ProtocolCommands.buildPingCommand(), 14).blockingFirst() : (String) (WelrerioService.sendRequestCommand2(device.getMacAddress(), ProtocolCommands.buildPingCommand(), 14).blockingFirst());
                // A cloud reply is marked with code 0 before parsing, so only the parse step can
                // reject it.
                result.setResult(0, "");
                result.setData(HexUtils.hexToBytes(res));
            }

            // When the device is neither locally connected nor remote-online, the result keeps
            // whatever code a new ApiResult starts with.
            if (result.getCode() != 0) {
                emitter.tryOnError(new RuntimeException("Request query state failed!!"));
                return;
            }

            DeviceState state = ProtocolCommands.ResponseParser.parseState((byte[]) result.getData(), false);
            if (state == null) {
                emitter.tryOnError(new RuntimeException("Parsing state failed!!"));
                return;
            }

            if (!emitter.isDisposed()) {
                emitter.onNext(new Pair<>(device, state));
                emitter.onComplete();
            }
        });

        // Failures are turned into a (null, null) pair instead of an error, so one unreachable
        // device does not end the flatMap in refreshDevicesState; applyQueriedState skips such
        // pairs.
        return qObservable.subscribeOn(Schedulers.io()).onErrorReturnItem(new Pair<>(null, null));
    }

    private void applyQueriedState(Pair<BaseDeviceInfo, DeviceState> values) {
        BaseDeviceInfo info = values.first;
        DeviceState state = values.second;
        // Skips the placeholder pair that createStateQuery emits on failure.
        if (info != null && state != null) {
            applyDeviceState(info, state);
        }
    }

    /**
     * Runs on the main thread by way of the post in updateWidgetDevices.
     */
    private static void notifyWidgetDevicesChanged(ArrayList<Integer> tempItems) {
        for (Integer widgetId : tempItems) {
            AppWidgetManager.getInstance(App.getInstance()).notifyAppWidgetViewDataChanged(widgetId, ResIds.widgetListView);
        }
    }

    /**
     * Runs on the io scheduler. Each widget bound to one of the devices is updated and saved, then
     * every affected widget id is notified once on the main thread.
     */
    private static void updateWidgetDevices(ArrayList<BaseDeviceInfo> devices, ObservableEmitter<Object> emitter) {
        ArrayList<Integer> tempItems = new ArrayList<>();
        WidgetConfigurationDao widgetConfigurationDao = WidgetConfigurationDao.getInstance();
        for (BaseDeviceInfo info : devices) {
            ArrayList<WidgetInfo> widgetInfoList = widgetConfigurationDao.queryByChildId(info.getMacAddress());
            for (WidgetInfo widgetInfo : widgetInfoList) {
                // A device without a state only marks its widgets offline and leaves their name
                // and open flag as they were.
                if (info.getDeviceState() == null) {
                    widgetInfo.setOnline(false);
                } else {
                    widgetInfo.setChildName(info.getName());
                    widgetInfo.setOpen(info.isOpen());
                    widgetInfo.setOnline(info.isConnected());
                }
                widgetConfigurationDao.save(widgetInfo);
                // Widget ids are deduplicated, so a widget that lists two of the devices is
                // refreshed once.
                if (!tempItems.contains(widgetInfo.getWidgetId())) {
                    tempItems.add(widgetInfo.getWidgetId());
                }
            }
        }
        App.getMainHandler().post(() -> notifyWidgetDevicesChanged(tempItems));
    }

    private static void notifyWidgetGroupsChanged(ArrayList<Integer> mTempItems) {
        for (Integer widgetId : mTempItems) {
            AppWidgetManager.getInstance(App.getInstance()).notifyAppWidgetViewDataChanged(widgetId, ResIds.widgetListView);
        }
    }

    /**
     * Same flow as updateWidgetDevices, with widgets looked up by the group's unique id.
     */
    private static void updateWidgetGroups(ArrayList<LocalGroup> groups, ObservableEmitter emitter) {
        ArrayList<Integer> mTempItems = new ArrayList<>();
        WidgetConfigurationDao configurationDao = WidgetConfigurationDao.getInstance();
        for (LocalGroup group : groups) {
            ArrayList<WidgetInfo> widgetInfos = configurationDao.queryByChildId(group.getUniId());
            for (WidgetInfo widget : widgetInfos) {
                // The widget's open flag is set to the inverse of hasReadyDevice.
                widget.setOpen(!group.hasReadyDevice());
                widget.setChildName(group.getGroupName());
                configurationDao.save(widget);
                if (!mTempItems.contains(widget.getWidgetId())) {
                    mTempItems.add(widget.getWidgetId());
                }
            }
        }
        App.getMainHandler().post(() -> notifyWidgetGroupsChanged(mTempItems));
    }

    private static void notifyWidgetScenesChanged(ArrayList<Integer> mTempItems) {
        for (Integer widgetId : mTempItems) {
            AppWidgetManager.getInstance(App.getInstance()).notifyAppWidgetViewDataChanged(widgetId, ResIds.widgetListView);
        }
    }

    /**
     * Scene widgets get the scene name, and the file MD5 is stored through setValueKeep.
     */
    private static void updateWidgetScenes(ArrayList<SceneItem> sceneItems, ObservableEmitter observableEmitter) {
        ArrayList<Integer> mTempItems = new ArrayList<>();
        WidgetConfigurationDao widgetConfigurationDao = WidgetConfigurationDao.getInstance();
        for (SceneItem sceneItem : sceneItems) {
            ArrayList<WidgetInfo> widgetInfoArrayList = widgetConfigurationDao.queryByChildId(sceneItem.getSceneUniId());
            for (WidgetInfo widgetInfo : widgetInfoArrayList) {
                widgetInfo.setChildName(sceneItem.getSceneName());
                widgetInfo.setValueKeep(sceneItem.getFileMd5());
                widgetConfigurationDao.save(widgetInfo);
                if (!mTempItems.contains(widgetInfo.getWidgetId())) {
                    mTempItems.add(widgetInfo.getWidgetId());
                }
            }
        }
        App.getMainHandler().post(() -> notifyWidgetScenesChanged(mTempItems));
    }

    /**
     * False when no control use case is registered, which is the case before initMqtt and after
     * destroyMqtt clears the registry; otherwise the use case's isReady decides.
     */
    public boolean isMqttControlEnable() {
        MqttUseCase mqttControlUseCase = ServiceRegistry.getInstance().get(MqttControlUseCase.class);
        if (mqttControlUseCase == null) {
            return false;
        }
        return mqttControlUseCase.isReady();
    }

    /**
     * Queries, through the cloud, the state of every device that is remote-online but not locally
     * connected.
     */
    private void queryRemoteDeviceStates() {
        ArrayList<BaseDeviceInfo> lst = new ArrayList<>();
        // The device list is copied under the lock and the requests are sent outside it, so slow
        // network calls never hold lockObject_list.
        synchronized (lockObject_list) {
            for (BaseDeviceInfo device : selfRef.deviceInfoList.values()) {
                if (device.getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine && device.getLocalStatus() != BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
                    lst.add(device);
                }
            }
        }

        for (final BaseDeviceInfo device : lst) {
            // Devices whose state came from a local request are not queried again.
            if (device.getDeviceState() == null || !device.getDeviceState().isLocalRequest()) {
                // The start command is built from the device's module type code, and a 14-byte
                // reply is expected.
                byte[] command = ProtocolCommands.buildStartCommand(device.getModuleType().getCode());
                WelrerioService.sendRequestCommand2(device.getMacAddress(), command, 14).subscribe(s -> onStateQueried(device, s), new ErrorConsumer() {
                    @Override
                    public void onError(RequestErrorException e) {
                        // On failure, a device that has no state yet gets an InitEmpty state so
                        // that observers receive a state for it; a device that already had one
                        // keeps it.
                        if (device.getDeviceState() == null) {
                            device.setDeviceState(new DeviceState(DeviceState.StateDataFromType.InitEmpty));
                            selfRef.NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                            LedWifiAppApiManager.notifyDeviceStatusChanged(device);
                        }
                    }
                });
            }
        }
    }

    /**
     * Stops and releases the BLE scanner; afterwards discoverBleDevices does nothing because
     * bleDiscover is null.
     */
    public void release() {
        synchronized (ConnectionManager.class) {
            if (bleDiscover != null) {
                bleDiscover.stopScan();
                bleDiscover.release();
                bleDiscover = null;
            }
        }
    }

    public String getUserUniId() {
        return userUniId;
    }

    /**
     * Updates the crash-report user id together with the stored account id.
     */
    public void setUserUniId(String userUniId) {
        CrashReport.setUserId(userUniId);
        this.userUniId = userUniId;
    }

    public MqttClientProxy getMqttClient() {
        return mqttClient;
    }

    /**
     * Clears the registry first, so isMqttControlEnable returns false from this point on. The
     * client is removed from the observers before it is destroyed so that NotifyChanged no longer
     * reaches it. A later initMqtt builds a new client.
     */
    public void destroyMqtt() {
        ServiceRegistry.getInstance().clear();
        if (mqttDevicesHosting != null) {
            mqttDevicesHosting.destroy();
            mqttDevicesHosting = null;
        }
        if (mqttClient != null) {
            deleteObserver(mqttClient);
            mqttClient.destroy();
            mqttClient = null;
        }
    }

    /**
     * Does nothing when no MQTT client exists.
     */
    public void checkMqttLoginInfoIsExpired() {
        if (mqttClient != null) {
            mqttClient.ensureConnected();
        }
    }

    /**
     * Logs in with the saved account id and password; both default to an empty string.
     */
    private void loginRemoteAccount() {
        Log.e("Connection", "从manager登录");
        String username = AppSettings.getInstance().getString("AccountUserID", "");
        String password = AppSettings.getInstance().getString("AccountUserPwd", "");
        // The Logining status is set before the request, so isLoading is true while the login
        // runs.
        setRemoteLoginStatus(RemoteLoginStatus_Logining);
        App.getInstance().login(username, password, new App.Callback2() {
            @Override
            public void onError(RequestErrorException cloudEx) {
                // The code maps error 10033 to the password-error status; any other error sets
                // network state 2 and the network-error status.
                if (cloudEx.getCode() == 10033)
                    selfRef.setRemoteLoginStatus(RemoteLoginStatus_LoginPasswordError);
                else {
                    setState(2);
                    selfRef.setRemoteLoginStatus(RemoteLoginStatus_LoginNetworkError);
                }
            }

            @Override
            public void onSuccess() {
                // A successful login is followed directly by the cloud device load.
                selfRef.setRemoteLoginStatus(RemoteLoginStatus_LoginSuccess);
                loadRemoteDevices();
            }
        });
    }

    /**
     * Shared by TCP updates and MQTT pushes. It stores the state and queues one delayed observer
     * notification per device.
     */
    private void applyDeviceState(BaseDeviceInfo device, DeviceState deviceState) {
        int phoneType = deviceState.getDelay();

        // A device with protocol type 0 is re-typed from the state's count, and the table entry is
        // replaced with the new object.
        if (device.getProtocolType() == 0) {
            device = DeviceFactory.changeType(device, deviceState.getCount());
            synchronized (lockObject_list) {
                deviceInfoList.put(device.getMacAddress(), device);
            }
        }
        device.setLedVersion(phoneType);
        device.setDeviceState(deviceState);
        final String macAddress = device.getMacAddress();
        // Debounce state notifications per device
        stateUpdateHandler.removeCallbacksAndMessages(macAddress);
        // The notification is queued under the MAC as token, 1.5 s out, after the removal above
        // has dropped any pending one with the same token.
        HandlerCompat.postDelayed(stateUpdateHandler, () -> {
            onDeviceStateUpdate(macAddress);
        }, macAddress, 1500L);
    }

    /**
     * Copies the cloud item's MAC, local IP and module id into a Module so the item takes the
     * discovery path.
     */
    private void handleRemoteModule(SOModuleItem item) {
        Module targetDevice = new Module();
        targetDevice.setMacAddress(item.macAddress);
        targetDevice.setIp(item.localIP);
        targetDevice.setModuleId(item.moduleID);
        Logger2.log("ConnectionManager onFoundLocalDeviceFromRemote:" + targetDevice.getMacAddress() + "," + targetDevice.getIp());
        addOrUpdateModule(targetDevice);
    }

    /**
     * Adds the module's device to the table or updates it, marks it online and decides whether a
     * new TCP connection is needed.
     */
    private void addOrUpdateModule(Module module) {
        BaseDeviceInfo device;
        Boolean _isNeedToReConnection = false;
        synchronized (lockObject_list) {
            device = (BaseDeviceInfo) deviceInfoList.get(module.getMacAddress());
            if (device == null) {
                device = createBaseDeviceInfoByWifiModule(module);
                deviceInfoList.put(device.getMacAddress(), device);
                _isNeedToReConnection = true;
            } else {
                // An existing device that is connected or connecting is left alone even when its
                // IP changes.
                if (device.getLocalStatus() != BaseDeviceInfo.ConnectionStatusLocal.LocalConnected && device.getLocalStatus() != BaseDeviceInfo.ConnectionStatusLocal.LocalConnecting) {
                    // The stored IP lives in the alias. A device whose alias differs from the
                    // reported IP, for example "" against a real IP, reconnects; a null alias
                    // never triggers one.
                    if (device.getAlias() != null && !device.getAlias().equalsIgnoreCase(module.getIp())) {
                        _isNeedToReConnection = true;
                    }
                }
            }
            DeviceInfoHelper.setDeviceOnline(device, true);
        }
        // BLE devices never get a TCP connection. The alias takes the new IP before ReConnection
        // reads it as the host.
        if (_isNeedToReConnection && !device.isBleDevice()) {
            device.setAlias(module.getIp());
            doReConnectionDelay(device.getMacAddress(), 0l);
        }
        NotifyChanged(NotifyChangedType_DeviceListChanged);
    }

    /**
     * Builds the singleton. Only the second branch calls initConnection here, passing an empty
     * account id when there is no login response.
     */
    public static void createConnectionManager(LoginResponse response) {
        if ("blev2".equals("blev2") || "zenggeblev2".equals("zenggeblev2") || "zenggeblev2".equals("tsrarey")) {
            _current = new BleAppConnectionManager();
        } else {
            _current = new ConnectionManager();
            _current.initConnection(response == null ? "" : response.userUniID);
        }
    }

    public ConnectionManager() {
        _currentSSID = "";
        _runnableDoReConnectionList = new HashMap<String, Runnable>();
        _localLoadingStatus = LocalLoadingStatus.LocalLoadingStatus_Finished;
        // The login status starts at Logining, so isLoading returns true from construction on.
        _remoteLoginStatus = RemoteLoginStatus.RemoteLoginStatus_Logining;
        _remoteLoadDevicesStatus = RemoteLoadDevicesStatus.RemoteLoadDevicesStatus_LoadedSuccess;
        moduleTCLClients = new LinkedHashMap<String, ControllerClient>();
        deviceInfoList = new HashMap<String, BaseDeviceInfo>();
        bleDeviceInfoList = new HashMap<String, BaseDeviceInfo>();
    }

    /**
     * Merges the cloud device list into the table, persists each device, hands the MAC list to
     * MQTT sync, then refreshes widgets, notifies observers and queues a state query.
     */
    private void applyRemoteDeviceList(List<SOModuleItem> soModuleItems) {
        synchronized (lockObject_list) {
            for (SOModuleItem soModuleItem : soModuleItems) {
                String key = soModuleItem.macAddress;
                BaseDeviceInfo device = (BaseDeviceInfo) deviceInfoList.get(key);
                // Devices missing from the table are created from the cloud item; existing ones
                // keep their object and their local status.
                if (device == null) {
                    device = createBaseDeviceInfoBySOModuleItem(soModuleItem);
                    selfRef.deviceInfoList.put(device.getMacAddress(), device);
                }
                device.setNote(soModuleItem.firmwareVer);
                device.setStatusValue(soModuleItem.routerRssi);
                // A reported RSSI of 0 is not saved, so the last nonzero strength stays stored.
                if (soModuleItem.routerRssi != 0) {
                    AppSettings.getInstance().putInt(device.getMacAddress() + "SAVE_WIFI_STRENGTH", soModuleItem.routerRssi);
                }
                DeviceInfoHelper.saveDevice(device, App.getInstance(), true);
                if (soModuleItem.isOnline) {
                    device.setRemoteStatus(BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine);
                } else {
                    device.setRemoteStatus(BaseDeviceInfo.ConnectionStatusRemote.RemoteOffLine);
                }
                // An empty cloud name leaves the current custom name unchanged.
                if (!TextUtils.isEmpty(soModuleItem.deviceName)) {
                    device.setCustomName(soModuleItem.deviceName);
                }
                Logger2.log("远程设备:" + device.getMacAddress() + "     " + ((device.getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) ? "在线" : "离线"));
                // A local connection is started only when the cloud says the device is online, it
                // has not been found locally, its router SSID equals the phone's SSID and a local
                // IP is known. The 200 ms post moves the connection out of this locked loop.
                if (soModuleItem.isOnline && device.getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalNotFound && soModuleItem.routerSSID != null && soModuleItem.routerSSID.equalsIgnoreCase(_currentSSID) && soModuleItem.localIP != null) {
                    App.getMainHandler().postDelayed(() -> {
                        onLocalModuleFound(soModuleItem);
                    }, 200L);
                }
            }
            // MQTT sync receives the MACs of the cloud list only.
            if (mqttDevicesHosting != null) {
                io.reactivex.Observable.fromIterable(soModuleItems)
                        .map(soModuleItem -> {
                            return getMacAddress(soModuleItem);
                        }).toList()
                        .subscribe(mqttDevicesHosting::setDevices);
            }
        }
        // Run after the lock is released; widget updates then continue on the io scheduler.
        refreshWidgetDevices(new ArrayList<BaseDeviceInfo>(deviceInfoList.values()));
        Logger2.log("onLoadRemoteDevicesSuccessful.....");
        NotifyChanged(NotifyChangedType_DeviceListChanged);
        // Remote state queries start 1 s after the merge.
        App.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryRemoteDeviceStates();
            }
        }, 1000l);
    }

    /**
     * Adds every stored device record to the table and starts a BLE scan filtered to the stored
     * ids; it does nothing after release.
     */
    private void discoverBleDevices() {
        if (bleDiscover != null) {
            Log.i(TAG, "start discover ble");
            List<DeviceInfo> deviceInfoList = DeviceInfoHelper.listDeviceInfos();
            for (DeviceInfo info : deviceInfoList) {
                // Lookups and inserts here use the record's name as the key.
                BaseDeviceInfo device = (BaseDeviceInfo) ConnectionManager.this.bleDeviceInfoList.get(info.getName());
                if (device == null) {
                    Log.i(TAG, "startDiscoverBleDevices");
                    // A device with no BLE table entry is built from the stored record and starts
                    // as BLE-offline with an empty alias.
                    device = DeviceFactory.createDevice(info.getPort(), info);
                    device.setLedVersion(info.getVersion());
                    device.setBleStatus(BaseDeviceInfo.ConnectionStatusBle.BleOffline);
                    device.setAlias("");
                    device.setNote(info.getIp());
                    device.setCustomName(info.getMac());
                }
                ConnectionManager.this.deviceInfoList.put(info.getName(), device);
            }
            NotifyChanged(NotifyChangedType_DeviceListChanged);
            // The scan filter is set before the scan starts so that only stored devices are
            // reported.
            bleDiscover.setScanFilter(8, DeviceInfoHelper.listDeviceIds());
            bleDiscover.startScan(8);
        }
    }

    /**
     * Cancels pending reconnections, stops local discovery, disconnects every TCP client, empties
     * the client and device tables and unregisters the Wi-Fi receiver. startLoadDevices calls it
     * first.
     */
    public synchronized void Close() {
        Log.i(TAG, "Close");
        synchronized (ConnectionManager.class) {
            // Every pending reconnection is cancelled before the map is replaced; otherwise a
            // queued runnable could reconnect a device after the reset.
            for (Runnable r : _runnableDoReConnectionList.values()) {
                _handlerDoReConnection.removeCallbacks(r);
            }
            _runnableDoReConnectionList = new HashMap<String, Runnable>();
        }
        if (_dicserver != null) {
            _dicserver.setListener(null);
            _dicserver.abort2();
            _dicserver = null;
        }
        synchronized (lockObject_list) {
            if (moduleTCLClients == null) {
                return;
            }
            Iterator iterator = moduleTCLClients.values().iterator();

            while (iterator.hasNext()) {
                ControllerClient cli = (ControllerClient) iterator.next();
                // Listeners are detached before disconnect so the disconnect callback does not
                // schedule a new reconnection.
                cli.setListener(null);
                cli.disconnect();
            }
            // Both tables are replaced with new maps, so lists copied earlier keep the old
            // objects.
            moduleTCLClients = new LinkedHashMap<String, ControllerClient>();
            deviceInfoList = new HashMap<String, BaseDeviceInfo>();
        }
        if (_wifiChangeBroadcastReceiver != null) {
            try {
                // An exception from unregistering is logged and ignored, and the field is still
                // cleared.
                App.getInstance().unregisterReceiver(_wifiChangeBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            _wifiChangeBroadcastReceiver = null;
        }
    }

    /**
     * setChanged is needed because java.util.Observable.notifyObservers does nothing unless the
     * changed flag is set. Observers run synchronously on the calling thread.
     */
    public void NotifyChanged(NotifyChangedType type) {
        setChanged();
        notifyObservers(type);
    }

    /**
     * Replaces the device's TCP client with a new one that connects to the stored IP (the alias)
     * and reports through the shared listener.
     */
    public void ReConnection(String macAddress) {
        synchronized (lockObject_list) {
            // A MAC that has left the table, for example after deleteDevice or Close, makes a
            // queued reconnection do nothing.
            BaseDeviceInfo device = deviceInfoList.get(macAddress);
            if (device != null) {
                ControllerClient oldClient = moduleTCLClients.get(device.getMacAddress());
                if (oldClient != null) {
                    oldClient.disconnect();
                }
                ControllerClient client = devices.DeviceFactory.create(device.getAlias(), device);
                client.setListener(_lEDControllerClientListener);
                client.connect();
                // Marked Connecting at once, so addOrUpdateModule will not start a second
                // connection while this one is pending.
                device.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnecting);
                moduleTCLClients.put(device.getMacAddress(), client);
                Logger2.log("连接LEDControllerClient ip:" + device.getAlias() + "   mac:" + device.getMacAddress() + ",tryCount:" + device.getFlagsValue());
                NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                LedWifiAppApiManager.notifyDeviceStatusChanged(device);
            }
        }
    }

    /**
     * Applies only to the clients that exist now; clients created later by ReConnection do not
     * receive the flag.
     */
    public void changeMusicMode(boolean musicMode) {
        synchronized (lockObject_list) {
            if (moduleTCLClients != null) {
                Iterator<ControllerClient> iterator = moduleTCLClients.values().iterator();
                while (iterator.hasNext()) {
                    iterator.next().musicMode = musicMode;
                }
            }
        }
    }

    /**
     * Records the SSID and posts the AP-mode result as a sticky EventBus event, so subscribers
     * that register later still receive the last value.
     */
    public void checkApMode() {
        WifiHelper wifiHelper = new WifiHelper(App.getInstance());
        saveRecentlySSID(wifiHelper);
        boolean isApMode = DurationFormatter.isApMode(wifiHelper);
        EventBus.getDefault().postSticky(new ApModeEvent(isApMode));
    }

    /**
     * Same check as checkApMode, but the result is returned instead of posted.
     */
    public boolean checkApModeNoPost() {
        WifiHelper wifiHelper = new WifiHelper(App.getInstance());
        saveRecentlySSID(wifiHelper);
        return DurationFormatter.isApMode(wifiHelper);
    }

    /**
     * Builds a device from a cloud item, using the stored record when one exists. The empty alias
     * means that addOrUpdateModule later sees any real IP as a change and connects.
     */
    public BaseDeviceInfo createBaseDeviceInfoBySOModuleItem(SOModuleItem item) {
        String macAddress = item.macAddress;
        DeviceInfo info = DeviceInfoHelper.findDeviceInfo(macAddress, App.getInstance());
        BaseDeviceInfo device = DeviceFactory.createDevice(item.deviceType, info);
        device.setMacAddress(macAddress);
        if (info != null) {
            device.setCustomName(info.getMac());
            info.setBound(true);
        }
        device.setLedVersion(item.ledVersionNum);
        device.setModuleId(item.moduleID);
        device.setAlias("");
        return device;
    }

    /**
     * Builds a device from a discovered module, with its IP as the alias.
     */
    public BaseDeviceInfo createBaseDeviceInfoByWifiModule(Module module) {
        String ip = module.getIp();
        String macAddress = module.getMacAddress();
        DeviceInfo info = DeviceInfoHelper.findDeviceInfo(macAddress, App.getInstance());
        BaseDeviceInfo device;
        if (info != null) {
            device = DeviceFactory.createDevice(info.getPort(), info);
            device.setCustomName(info.getMac());
            device.setLedVersion(info.getVersion());
            device.setNote(info.getIp());
        } else {
            // Without a stored record, type 0 is passed; if the device's protocol type is 0, the
            // first state report re-types it in onStateChanged or applyDeviceState.
            device = DeviceFactory.createDevice(0, null);
            device.setLedVersion(0);
        }
        device.setAlias(ip);
        device.setMacAddress(macAddress);
        device.setModuleId(module.getModuleId());
        return device;
    }

    /**
     * Removes only the table entries; links are not closed here, and the call takes no lock.
     */
    public void deleteBleDevice(BaseDeviceInfo device) {
        deviceInfoList.remove(device.getMacAddress());
        bleDeviceInfoList.remove(device.getMacAddress());
    }

    /**
     * Removes the device from the table without closing its TCP client; a queued reconnection for
     * it then finds no device and does nothing.
     */
    public void deleteDevice(BaseDeviceInfo device) {
        deviceInfoList.remove(device.getMacAddress());
    }

    /**
     * Schedules ReConnection for one MAC after the delay, replacing any reconnection already
     * pending for it. Two calls for the same MAC therefore leave one pending run, and the later
     * delay wins.
     */
    public void doReConnectionDelay(String macAddress, long delayMillis) {
        synchronized (selfRef) {
            Runnable oldRunnable = _runnableDoReConnectionList.get(macAddress);
            if (oldRunnable != null) {
                _handlerDoReConnection.removeCallbacks(oldRunnable);
                _runnableDoReConnectionList.remove(macAddress);
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ConnectionManager.this.ReConnection(macAddress);
                }
            };
            _handlerDoReConnection.postDelayed(runnable, delayMillis);
            _runnableDoReConnectionList.put(macAddress, runnable);
        }
    }

    /**
     * Builds a new list of devices whose isAvailable is true; the table is not locked while it is
     * read.
     */
    public ArrayList<BaseDeviceInfo> getAllAvailableDevice() {
        ArrayList<BaseDeviceInfo> devices = new ArrayList<>();
        for (BaseDeviceInfo device : deviceInfoList.values()) {
            if (device.isAvailable()) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * A copy, so callers can iterate it while the table changes.
     */
    public ArrayList<BaseDeviceInfo> getAllDeviceModules() {
        return new ArrayList<>(deviceInfoList.values());
    }

    /**
     * Null when the device has no TCP client.
     */
    public ControllerClient getClient(BaseDeviceInfo device) {
        return moduleTCLClients.get(device.getMacAddress());
    }

    public String getCurrentSSID() {
        return _currentSSID;
    }

    /**
     * Returns code -99 when no load error has been recorded.
     */
    public RequestErrorException getException() {
        if (currentException != null) {
            return currentException;
        }
        return new RequestErrorException(-99, "Uknown Error");
    }

    public LocalLoadingStatus getLocalLoadingStatus() {
        return _localLoadingStatus;
    }

    public RemoteLoginStatus getRemoteLoginStatus() {
        return _remoteLoginStatus;
    }

    public boolean hasNetWorkChanged() {
        return _hasNetWorkChanged;
    }

    /**
     * Modules found by local discovery take the same add-or-update path as cloud items that carry
     * a local IP.
     */
    @Override
    public void onFoundModule(DeviceDiscover discover, Module module) {
        Logger2.log("ConnectionManager onFoundModule by DeviceDiscover:" + module.getMacAddress() + "," + module.getIp() + "," + module.getModuleId());
        addOrUpdateModule(module);
    }

    /**
     * Clears _dicserver only when the finished run is the current one, so a newer run is left
     * alone.
     */
    @Override
    public void onScanFinished(DeviceDiscover discover, HashMap modules) {
        discover.setListener(null);
        discover.abort2();
        if (_dicserver == discover) {
            _dicserver = null;
        }
        selfRef.setLocalLoadingStatus(LocalLoadingStatus_Finished);
    }

    /**
     * Delivered by EventBus after initConnection registers the manager; an event without a scene
     * item is ignored.
     */
    @Subscribe
    public void onSceneChange(SceneChangedEvent event) {
        SceneItem sceneItem = event.sceneItem;
        if (sceneItem == null) {
            return;
        }
        refreshWidgetScenes(sceneItem);
    }

    /**
     * Drops devices that were never found locally, notifies observers, then reloads from the cloud
     * with the same branching as startLoadDevices, except that a valid token does not set
     * LoginSuccess first.
     */
    public void reLoadRemoteDeciceList() {
        synchronized (lockObject_list) {
            // Iterates a copy so entries can be removed from the map during the loop.
            for (BaseDeviceInfo device : new ArrayList<>(selfRef.deviceInfoList.values())) {
                if (device.getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalNotFound) {
                    selfRef.deviceInfoList.remove(device.getMacAddress());
                }
            }
        }
        NotifyChanged(NotifyChangedType_DeviceListChanged);
        String token = AppSettings.getInstance().getToken();
        LoginResponse response = AppSettings.getInstance().getLoginResponse();
        if (!TextUtils.isEmpty(token) && response != null) {
            loadRemoteDevices();
        } else if (response != null && TextUtils.isEmpty(token)) {
            setState(1);
        } else if (AppSettings.loginEnabled && AppSettings.getInstance().hasSavedAccount()) {
            loginRemoteAccount();
        } else {
            setState(0);
        }
    }

    /**
     * Queries every device, or only those whose MAC is in the list, concurrently on io threads,
     * and applies the results on the main thread.
     */
    public void refreshDevicesState(List<String> list) {
        Log.i(TAG, "refreshDevicesState: ");
        io.reactivex.Observable.fromIterable(getAllDeviceModules()).filter(device -> matchesFilter(list, device))
                .flatMap(device -> createStateQuery(device)).observeOn(AndroidSchedulers.mainThread())
                .subscribe(values -> applyQueriedState(values), Throwable::printStackTrace);
    }

    /**
     * A null or empty list does nothing. The list is copied so the caller can change it while the
     * io-thread update runs.
     */
    public void refreshWidgetDevices(List<BaseDeviceInfo> list) {
        if (list != null && list.size() > 0) {
            ArrayList<BaseDeviceInfo> devices = new ArrayList<>(list);
            io.reactivex.Observable.create(emitter -> updateWidgetDevices(devices, emitter)).subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io()).subscribe();
        }
    }

    public void refreshWidgetGroup(List<LocalGroup> list) {
        if (list != null && list.size() > 0) {
            ArrayList<LocalGroup> groups = new ArrayList<>(list);
            io.reactivex.Observable.create(emitter -> updateWidgetGroups(groups, emitter)).subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io()).subscribe();
        }
    }

    public void refreshWidgetScenes(List<SceneItem> list) {
        if (list != null && list.size() > 0) {
            ArrayList<SceneItem> sceneItems = new ArrayList<>(list);
            io.reactivex.Observable.create(emitter -> updateWidgetScenes(sceneItems, emitter)).subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io()).subscribe();
        }
    }

    /**
     * An SSID that starts with "LEDnet" is not saved, so the recent SSID and IP stay those of the
     * last other network.
     */
    public void saveRecentlySSID(WifiHelper wifiHelper) {
        String ssid = wifiHelper.getSSID();
        // The device's own access point is not remembered as the home network
        if (!ssid.startsWith("LEDnet")) {
            AppSettings.getInstance().setRecentSSID(ssid);
            AppSettings.getInstance().setRecentIp("" + wifiHelper.getIpAddress());
        }
    }

    /**
     * Sends over the TCP client when one exists, and always hands the same bytes to BLE by MAC as
     * well, so one call covers both links.
     */
    public void sendDataByDevice(BaseDeviceInfo device, byte[] data) {
        synchronized (lockObject_list) {
            ControllerClient client = moduleTCLClients.get(device.getMacAddress());
            if (client != null) {
                client.sendData(data);
            }
            BleControlManager.sendBytes(device.getMacAddress(), data);
        }
    }

    public void sendDataByMacAddress(String macAddress, byte[] data) {
        synchronized (lockObject_list) {
            ControllerClient client = moduleTCLClients.get(macAddress);
            if (client != null) {
                client.sendData(data);
            }
            BleControlManager.sendBytes(macAddress, data);
        }
    }

    /**
     * Each status setter notifies IsLoadingChanged so observers can recompute isLoading.
     */
    public void setLocalLoadingStatus(LocalLoadingStatus status) {
        _localLoadingStatus = status;
        NotifyChanged(NotifyChangedType_IsLoadingChanged);
    }

    public void setRemoteLoadDevicesStatus(RemoteLoadDevicesStatus status) {
        _remoteLoadDevicesStatus = status;
        NotifyChanged(NotifyChangedType_IsLoadingChanged);
    }

    /**
     * Sends two notifications: loading changed, then login status changed.
     */
    public void setRemoteLoginStatus(RemoteLoginStatus status) {
        _remoteLoginStatus = status;
        NotifyChanged(NotifyChangedType_IsLoadingChanged);
        NotifyChanged(NotifyChangedType_RemoteLoginStatusChanged);
    }

    /**
     * Starts a full load cycle. Close clears all previous state and the receiver is registered
     * again.
     */
    public void startLoadDevices(String ssid) {
        synchronized (this) {
            Log.i(TAG, "startLoadDevices.");
            Close();
            _currentSSID = ssid;
            _hasNetWorkChanged = false;
            // A new receiver is registered in every cycle; Close has already unregistered the
            // previous one.
            _wifiChangeBroadcastReceiver = new WifiChangeBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            try {
                App.getInstance().registerReceiver(_wifiChangeBroadcastReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String token = AppSettings.getInstance().getToken();
            LoginResponse response = AppSettings.getInstance().getLoginResponse();
            // A stored token with a login response counts as logged in and loads devices directly;
            // a response without a token sets state 1, a saved account with login enabled logs in,
            // and otherwise state 0 means there is no cloud.
            if (!TextUtils.isEmpty(token) && response != null) {
                setRemoteLoginStatus(RemoteLoginStatus_LoginSuccess);
                loadRemoteDevices();
            } else if (response != null && TextUtils.isEmpty(token)) {
                setState(1);
            } else if (AppSettings.loginEnabled && AppSettings.getInstance().hasSavedAccount()) {
                loginRemoteAccount();
            } else {
                setState(0);
            }
            // BLE discovery runs in every branch, with or without the cloud.
            discoverBleDevices();
            Logger2.log("ConnectionManager startLoadDevices End");
        }
    }

    /**
     * Aborts local discovery and marks local loading finished even when no run was active.
     */
    public void stopDiscover() {
        synchronized (lockObject_list) {
            if (_dicserver != null) {
                _dicserver.setListener(null);
                _dicserver.abort2();
                _dicserver = null;
            }
            selfRef.setLocalLoadingStatus(LocalLoadingStatus_Finished);
        }
    }

    /**
     * Single-item wrapper; the list overload skips an empty list, but a null item still goes
     * through.
     */
    public void refreshWidgetDevices(BaseDeviceInfo device) {
        ArrayList<BaseDeviceInfo> devices = new ArrayList<>();
        devices.add(device);
        refreshWidgetDevices(devices);
    }

    public void refreshWidgetGroup(LocalGroup group) {
        ArrayList<LocalGroup> groups = new ArrayList<>();
        groups.add(group);
        refreshWidgetGroup(groups);
    }

    public void refreshWidgetScenes(SceneItem sceneItem) {
        ArrayList<SceneItem> sceneItems = new ArrayList<>();
        sceneItems.add(sceneItem);
        refreshWidgetScenes(sceneItems);
    }

    /**
     * Stores the error and maps its code to a network state: 401 gives 1, which also resets login
     * to UnLogin; -1 gives 2; any other code gives 3.
     */
    public void setState(RequestErrorException currentException) {
        this.currentException = currentException;
        if (currentException.getCode() == 401) {
            setState(1);
        } else if (currentException.getCode() == -1) {
            setState(2);
        } else {
            setState(3);
        }
    }

    @Override
    public void onProgressChanged(DeviceDiscover discover, int progress) {
    }

    /**
     * Local discovery progress; Discoverying makes isLoading true.
     */
    public enum LocalLoadingStatus {
        LocalLoadingStatus_Discoverying,
        LocalLoadingStatus_Finished
    }

    /**
     * Cloud login progress; Logining makes isLoading true.
     */
    public enum RemoteLoginStatus {
        RemoteLoginStatus_UnLogin,
        RemoteLoginStatus_Logining,
        RemoteLoginStatus_LoginNetworkError,
        RemoteLoginStatus_LoginPasswordError,
        RemoteLoginStatus_LoginSuccess
    }

    /**
     * Cloud device list progress; LoadingDevices makes isLoading true.
     */
    public enum RemoteLoadDevicesStatus {
        RemoteLoadDevicesStatus_LoadingDevices,
        RemoteLoadDevicesStatus_LoadedSuccess,
        RemoteLoadDevicesStatus_LoadFailed
    }

    /**
     * Argument passed to Observable observers by NotifyChanged.
     */
    public enum NotifyChangedType {
        NotifyChangedType_DeviceStateChanged,
        NotifyChangedType_DeviceListChanged,
        NotifyChangedType_IsLoadingChanged,
        NotifyChangedType_RemoteLoginStatusChanged
    }

    /**
     * Watches connectivity broadcasts between startLoadDevices and Close. It only records whether
     * the network moved away from _currentSSID and triggers an AP-mode check; it does not reload
     * anything itself.
     */
    public class WifiChangeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // "connectivity" is the system service name for ConnectivityManager.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                if (connectivityManager == null) {
                    return;
                }
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // With a known SSID, losing the network, losing Wi-Fi or joining a different SSID
                // (compared case-insensitively) all set the change flag; only a different SSID
                // also runs the AP-mode check.
                if (!_currentSSID.isEmpty()) {
                    if (activeNetworkInfo == null) {
                        Logger2.log("网络不可用");
                        _hasNetWorkChanged = true;
                    } else {
                        WifiHelper wifiHelper = new WifiHelper(App.getInstance());
                        String ssid = wifiHelper.getSSID();
                        saveRecentlySSID(wifiHelper);
                        if (ssid.isEmpty()) {
                            Logger2.log("WiFi未连接");
                            _hasNetWorkChanged = true;
                        } else if (!ssid.equalsIgnoreCase(_currentSSID)) {
                            Logger2.log("wifi变更为:" + ssid + " (原来:" + _currentSSID + ")");
                            _hasNetWorkChanged = true;
                            checkApMode();
                        }
                    }
                } else if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    // With no SSID known, any connected network that reports a nonempty SSID
                    // counts as a change and triggers the AP-mode check.
                    WifiHelper wifiHelper = new WifiHelper(App.getInstance());
                    String ssid = wifiHelper.getSSID();
                    saveRecentlySSID(wifiHelper);
                    if (ssid != null && !ssid.isEmpty()) {
                        Logger2.log("wifi变更为:" + ssid + " (原来不可用)");
                        _hasNetWorkChanged = true;
                        checkApMode();
                    }
                }
            }
        }
    }

    /**
     * Posted by setState only when the network code changes; it carries no data, so subscribers
     * read getNetWorkState.
     */
    public static class NetworkStateEvent {
    }

    /**
     * Sticky event from checkApMode that carries the result of the AP-mode check.
     */
    public static class ApModeEvent {
        public boolean isApMode;

        public ApModeEvent(boolean isApMode) {
            this.isApMode = isApMode;
        }
    }
}
