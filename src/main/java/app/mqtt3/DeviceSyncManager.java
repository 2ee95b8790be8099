/*
 * Keeps a list of tracked device MAC addresses in step with the MQTT control use case. The
 * constructor registers this object as the client-state listener, the device-state listener and a
 * ConnectionManager observer, and it also watches the proxy's login LiveData. Each login change or
 * remote-login notification rebuilds the MqttAccount topics and hands them to the use case.
 * setDevices replaces the tracked MACs and sends a start command for each one. Incoming state
 * uploads update the matching device's remote status and pass the parsed state to the callback.
 * destroy undoes the registrations and clears connectionManager, so methods that use it cannot run
 * afterwards.
 */
package app.mqtt3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.util.ObjectsCompat;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.mqtt.MQTTLoginInfo;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttClientState;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttCommand;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttDeviceStateUpload;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.flutter.plugin.LedWifiAppApiManager;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.Set;

import app.device.mqtt.ClientStateListener;
import app.device.mqtt.DeviceStateListener;
import app.device.mqtt.MqttAccount;
import app.device.mqtt.MqttControlUseCase;

import app.user.AppSettings;

import util.HexUtils;

import registry.ServiceRegistry;

public class DeviceSyncManager implements ClientStateListener, DeviceStateListener, Observer {
    /**
     * Holds the MACs given to setDevices; the retry handler and the online filter consider only
     * devices whose MAC is in this list, matched with a case-sensitive contains.
     */
    private final List deviceMacs = new ArrayList();
    /**
     * Holds the last state passed to onClientStateChanged; isConnected reads it, so a retry round
     * is skipped whenever the client is not Connected.
     */
    private MqttClientState clientState = MqttClientState.DisConnect;
    private DeviceStateCallback listener;
    private boolean initialSyncDone = false;
    private ConnectionManager connectionManager;
    private MqttControlUseCase control;
    private Set pendingMacs = Collections.synchronizedSet(new HashSet());
    /**
     * Kept in a field so that destroy can remove this same observer instance from loginLiveData.
     */
    private androidx.lifecycle.Observer<MQTTLoginInfo> stateObserver = v -> resubscribe(v);
    private final Handler retryHandler = new Handler(Looper.getMainLooper()) {
        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            // Only messages with what -5 are handled, and arg1 counts the rounds: a chain started
            // at 0 sends at rounds 0, 1 and 2, and the message with arg1 3 ends it.
            if (msg.what != -5 || msg.arg1 >= 3 || !isConnected()) {
                return;
            }

            // Collects the tracked devices not reported as RemoteOnLine; when all of them are
            // online the chain stops without scheduling another round.
            final List offline = new ArrayList();
            for (BaseDeviceInfo d : connectionManager.getAllDeviceModules()) {
                if (deviceMacs.contains(d.getMacAddress())
                        && d.getRemoteStatus() != BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
                    offline.add(d);
                }
            }
            if (offline.isEmpty()) return;

            sendDeviceCommands(offline);

            // The next round is posted to this same handler, so destroy and update can cancel it
            // with removeCallbacksAndMessages.
            Message retry = Message.obtain(this, -5, msg.arg1 + 1, 0);
            sendMessageDelayed(retry, 7000L);
        }
    };

    public interface DeviceStateCallback {
        void onDeviceState(BaseDeviceInfo device, DeviceState state);
    }

    /**
     * Registers with the connection manager, the control use case and loginLiveData; destroy
     * undoes the first, the state listeners and the last.
     */
    public DeviceSyncManager(ConnectionManager connectionManager, DeviceStateCallback listener) {
        this.connectionManager = connectionManager;
        connectionManager.addObserver(this);
        control = (MqttControlUseCase) ServiceRegistry.getInstance().getService(MqttControlUseCase.class);
        control.addListener(v -> provideSubscription((MqttAccount) v));
        control.setDeviceStateListener(this);
        control.setClientStateListener(this);
        connectionManager.getMqttClient().loginLiveData.observeForever(stateObserver);
        this.listener = listener;
    }

    /**
     * Returns null when the client, its login info or the stored login response is missing, and
     * setAccount then receives null.
     */
    private MqttAccount buildSubscription() {
        MqttClientProxy client = connectionManager.getMqttClient();
        if (client == null) return null;

        MQTTLoginInfo loginInfo = client.getLoginInfo();
        if (loginInfo == null) return null;

        // The + is the MQTT single-level wildcard, so with topic uuid abc this subscription
        // matches abc/7/mh-device for any middle level, while the control topic always uses level
        // 1.
        String devicesTopic = loginInfo.getTopicUuid() + "/+/mh-device";
        String controlTopic = loginInfo.getTopicUuid() + "/1/mh-control";

        LoginResponse user = AppSettings.getInstance().getLoginResponse();
        if (user == null) return null;

        return new MqttAccount(devicesTopic, controlTopic, user.userName);
    }

    private void resubscribe(Object v) {
        MqttControlUseCase control = (MqttControlUseCase) ServiceRegistry.getInstance().getService(MqttControlUseCase.class);
        if (control != null) {
            control.setAccount(buildSubscription());
        }
    }

    private boolean isTrackedOnline(BaseDeviceInfo d) {
        return deviceMacs.contains(d.getMacAddress())
                && d.getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine;
    }

    private static void notifyStatusChanged(List devices) {
        LedWifiAppApiManager.notifyDeviceStatusChanged(devices);
    }

    private static void uploadDeviceList(List data) {
        ((MqttControlUseCase) ServiceRegistry.getInstance().getService(MqttControlUseCase.class)).send(data);
    }

    private static MqttCommand buildCommand(String hex, BaseDeviceInfo d) {
        return new MqttCommand(d.getMacAddress(), hex);
    }

    private static void syncDeviceList(List data) {
        ((MqttControlUseCase) ServiceRegistry.getInstance().getService(MqttControlUseCase.class)).send(data);
    }

    @Override // app.device.mqtt.ClientStateListener
    public void onClientStateChanged(MqttClientState state) {
        // The first callback, whatever its state, publishes the tracked online devices to the app
        // layer once. After that, a change into Connected from another state clears the flag, so
        // the following callback publishes again.
        if (!initialSyncDone) {
            initialSyncDone = true;
            Observable.fromIterable(connectionManager.getAllDeviceModules())
                    .filter(d -> isTrackedOnline(d))
                    .toList()
                    .subscribe(v -> notifyStatusChanged(v));
        } else if (state == MqttClientState.Connected && clientState != state) {
            initialSyncDone = false;
        }
        clientState = state;
    }

    @Override // app.device.mqtt.DeviceStateListener
    public void onDeviceStateUpload(MqttDeviceStateUpload upload) {
        // Walks all device modules, compares MACs ignoring case and stops at the first match; an
        // upload for an unknown MAC changes nothing.
        Iterator it = connectionManager.getAllDeviceModules().iterator();
        while (it.hasNext()) {
            BaseDeviceInfo device = (BaseDeviceInfo) it.next();
            if (!device.getMacAddress().equalsIgnoreCase(upload.getDeviceMac())) continue;
            // The remote status follows the upload's online flag whether or not state data is
            // present.
            device.setRemoteStatus(upload.isOnline()
                    ? BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine
                    : BaseDeviceInfo.ConnectionStatusRemote.RemoteOffLine);
            if (upload.getStateData() != null) {
                // The hex state string is decoded to bytes before parsing; the callback is skipped
                // when no listener is set or when parsing yields null.
                DeviceState state = ProtocolCommands.ResponseParser.parseState(HexUtils.fromHex(upload.getStateData()), true);
                // Read into a local once, so the null check and the call use the same reference.
                DeviceStateCallback l = listener;
                if (l != null && state != null) {
                    l.onDeviceState(device, state);
                }
            }
            break;
        }
    }

    public void destroy() {
        // The proxy is read through connectionManager here, before that field is cleared at the
        // end of the method.
        MqttClientProxy client = connectionManager.getMqttClient();
        if (client != null) {
            client.loginLiveData.removeObserver(stateObserver);
        }
        pendingMacs.clear();
        // Cancels any pending retry rounds so that none fires after teardown.
        retryHandler.removeCallbacksAndMessages(null);
        control.setDeviceStateListener(null);
        control.setClientStateListener(null);
        connectionManager.deleteObserver(this);
        connectionManager = null;
    }

    public boolean isConnected() { return clientState == MqttClientState.Connected; }

    public void setDevices(List macs) {
        // The previous MACs are dropped before the new ones are added, so the list is replaced,
        // not merged; every MAC in it then gets a start query.
        synchronized (this) {
            deviceMacs.clear();
            deviceMacs.addAll(macs);
        }
        sendStateQueries();
    }

    private void sendStateQueries() {
        // Builds one MqttCommand per tracked MAC and sends the whole list in a single send call. A
        // MAC with no known device still gets a command, built with the extended flag false.
        Observable.fromIterable(deviceMacs)
                .map(mac -> {
                    BaseDeviceInfo d = ConnectionManager.getCurrent().findDeviceInfoByMacAddress((String) mac);
                    byte[] data = ProtocolCommands.buildStartCommand(d != null && d.getModuleType().isExtended());
                    return new MqttCommand((String) mac, HexUtils.toHex(data));
                })
                .toList()
                .subscribe(v -> uploadDeviceList((List) v));
    }

    public void provideSubscription(MqttAccount account) {
        ObjectsCompat.equals(account, buildSubscription());
    }

    @Override // java.util.Observer
    public void update(java.util.Observable o, Object arg) {
        // Only the remote-login change is handled: it discards pending MACs and retry rounds, then
        // rebuilds the account for the current user.
        if (arg == ConnectionManager.NotifyChangedType.NotifyChangedType_RemoteLoginStatusChanged) {
            pendingMacs.clear();
            retryHandler.removeCallbacksAndMessages(null);
            ((MqttControlUseCase) ServiceRegistry.getInstance().getService(MqttControlUseCase.class)).setAccount(buildSubscription());
        }
    }

    public void sendDeviceCommands(List devices) {
        // The ping payload is built once and shared by the commands for every device in the list,
        // which go out as one batch.
        String hex = HexUtils.toHex(ProtocolCommands.buildPingCommand());
        Observable.fromIterable(devices)
                .map(d -> buildCommand(hex, (BaseDeviceInfo) d))
                .toList()
                .subscribe(v -> syncDeviceList((List) v));
    }
}
