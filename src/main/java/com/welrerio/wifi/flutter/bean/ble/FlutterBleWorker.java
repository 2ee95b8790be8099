/*
 * Bridges a Flutter-side BLE app to a DisBoard that hosts scan-and-provision handlers and control
 * handlers for two device kinds: "BLE" devices reached through GATT connections, and
 * "BROADCAST_BLUE" devices addressed by network id and mesh address. initWorker must run first to
 * create the board. startWork, pauseWork and destroyWorker drive a DisBoardState mirrored into
 * disBoardStateLiveData, and write and onDeviceUpdate act only in Start. syncData fills the two
 * MAC lists from app data and creates or updates the handlers that use them. BLE requests run
 * through a one-at-a-time queue and settle on the next non-status reply from the MAC or an 18 s
 * timeout, while broadcast writes finish at once.
 */
package com.welrerio.wifi.flutter.bean.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.os.HandlerCompat;
import androidx.core.util.Consumer;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.reflect.TypeToken;
import com.welrerio.hagallbjarkan.core.DisBoard;
import com.welrerio.hagallbjarkan.core.LRUCache;
import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.impl.HBConnectionImpl;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.ProvisionHandler;
import com.welrerio.hagallbjarkan.handler.Subscriber;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.handler.nonconnect.ZGNonConnectHBHandler;
import com.welrerio.hagallbjarkan.handler.nonconnect.ZGNonConnectHBProvisionHandler;
import com.welrerio.hagallbjarkan.handler.zghb.OTACallback;
import com.welrerio.hagallbjarkan.handler.zghb.Result;
import com.welrerio.hagallbjarkan.handler.zghb.Service;
import com.welrerio.hagallbjarkan.handler.zghb.WifiNetworkInfo;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBDeviceHandler;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBDeviceProvisionHandler;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBReceiveCallback;
import com.welrerio.hagallbjarkan.utils.BiConsumer;
import com.welrerio.hagallbjarkan.utils.SequenceUtils;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.BleAppConfigMessages;

import json.JsonUtil;

import org.greenrobot.eventbus.Subscribe;

import callback.StateCallback;

import util.HexUtils;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.ThreadMode;

public class FlutterBleWorker {

    private static final String TAG = FlutterBleWorker.class.getSimpleName();
    /**
     * Value of StopHandlerParams.getWithAction() that makes stopControlHandle also pause the whole
     * board.
     */
    private static final String STOP_DIS_BOARD = "stopDisBoard";

    private Context context;
    private DisBoard disBoard;

    /**
     * Lifecycle of the board as set by moveToState; only Start lets write and onDeviceUpdate
     * through, and startOTA refuses only Destroy.
     */
    public enum DisBoardState {
        /**
         * 初始状态
         */
        Idle,
        /**
         * 开始执行
         */
        Start,
        /**
         * 暂停执行
         */
        Pause,
        /**
         * 销毁后不可使用
         */
        Destroy
    }

    /**
     * Kept in step with disBoardStateLiveData because every change after the initializer goes
     * through moveToState.
     */
    private DisBoardState disBoardState = DisBoardState.Idle;
    /**
     * Receives devices forwarded by onDeviceUpdate; values are set with setValue, which LiveData
     * allows only on the main thread.
     */
    public final MutableLiveData<BaseDevice> updateDevice = new MutableLiveData<>();
    public final MutableLiveData<DisBoardState> disBoardStateLiveData = new MutableLiveData<>();

    /**
     * Command ids treated as unsolicited state uploads: 12 carries a JSON Result whose payload is
     * a hex string, and 22 carries raw state bytes. RequestSubscriber skips them so a status push
     * never answers a pending request.
     */
    private List<Integer> stateUploadCmdIds = Arrays.asList(12, 22);

    /**
     * Rebuilt by syncData; these same list objects are handed to the handlers' constructors and to
     * updateMacList.
     */
    private final List<String> hbDeviceMacs = new ArrayList<>();
    private final List<String> nonConnectDeviceMacs = new ArrayList<>();
    /**
     * Network id for broadcast devices from the latest app data; while it is null no broadcast
     * control handler is created.
     */
    private Long broadcastBluetoothNetwork;
    /**
     * Remembers whether control handlers were started so resumeWork can restart them after a
     * pause.
     */
    private boolean isStartControlHandler = false;
    /**
     * Pending BLE requests, replayed oldest first once the in-flight one finishes.
     */
    private LinkedList<RequestInfo> requestInfos = new LinkedList<>();
    /**
     * BLE request in flight; null when none, which lets the next request run at once instead of
     * being queued.
     */
    private RequestInfo currentQueueRequestInfo;

    /**
     * Publishes the initial Idle state so observers see a value even before initWorker.
     */
    public FlutterBleWorker() {
        this.disBoardStateLiveData.setValue(disBoardState);
    }

    /**
     * Holds a queued request's arguments, passed back unchanged to request when its turn comes.
     */
    private static class RequestInfo {
        String entityType;
        String mac;
        Command command;
        boolean waitGattResponse;
        Observer<byte[]> callback;
    }

    /**
     * Adds a scan handler for the given type only when the board has none; the event is attached
     * only to a newly created handler, so an existing one keeps its earlier event. Any type other
     * than the two known ones sets up both. disBoard must already exist.
     */
    private void checkInitProvisions(String entityType, Object event) {
        if ("BLE".equals(entityType)) {
            ZGHBDeviceProvisionHandler provisionHandler = disBoard.summon(ZGHBDeviceProvisionHandler.class);
            if (provisionHandler == null) {
                provisionHandler = new ZGHBDeviceProvisionHandler(hbDeviceMacs);
                provisionHandler.addEvent(event);
                disBoard.addHandler(provisionHandler);
            }
        } else if ("BROADCAST_BLUE".equals(entityType)) {
            ZGNonConnectHBProvisionHandler provisionHandler = disBoard.summon(ZGNonConnectHBProvisionHandler.class);
            if (provisionHandler == null) {
                provisionHandler = new ZGNonConnectHBProvisionHandler(nonConnectDeviceMacs);
                provisionHandler.addEvent(event);
                disBoard.addHandler(provisionHandler);
            }
        } else {
            checkInitProvisions("BLE", event);
            checkInitProvisions("BROADCAST_BLUE", event);
        }
    }

    private void moveToState(DisBoardState state) {
        disBoardState = state;
        disBoardStateLiveData.setValue(state);
    }

    /**
     * Creates the BLE control handler on hbDeviceMacs and subscribes one listener to each
     * state-upload id; either id replaces the device's state bytes and forwards the device to
     * onDeviceUpdate.
     */
    private void initHBDeviceControlHandler() {
        ZGHBDeviceHandler handler = new ZGHBDeviceHandler(hbDeviceMacs, context);
        handler.addEvent(this);
        for (int i = 0; i < stateUploadCmdIds.size(); i++) {
            handler.subscribe(stateUploadCmdIds.get(i), (cmdId, data, device) -> {
                if (cmdId == 12) {
                    // Id 12 is JSON text whose payload string is turned into bytes by
                    // HexUtils.hexToBytes; a null payload leaves the device untouched.
                    Result<String> result = JsonUtil.getGson().fromJson(new String(data, StandardCharsets.UTF_8), new TypeToken<Result<String>>() {
                    }.getType());
                    String state = result.getPayload();
                    if (state != null) {
                        ZGHBDevice zgDevice = ((ZGHBDevice) device);
                        zgDevice.setState(HexUtils.hexToBytes(state));
                        onDeviceUpdate(device);
                    }
                } else if (cmdId == 22) {
                    // Id 22 already carries the state bytes, so they are stored as they arrive.
                    ZGHBDevice zgDevice = ((ZGHBDevice) device);
                    zgDevice.setState(data);
                    onDeviceUpdate(device);
                }
            });
        }
        disBoard.addHandler(handler);
    }

    /**
     * Called only after a check that broadcastBluetoothNetwork is non-null, since intValue() on
     * null would throw; the handler receives a one-element network list.
     */
    private void initNonConnectDeviceControlHandler() {
        BaseHandler handler = new ZGNonConnectHBHandler(context, Collections.singletonList(broadcastBluetoothNetwork.intValue()), nonConnectDeviceMacs);
        handler.addEvent(this);
        disBoard.addHandler(handler);
    }

    /**
     * Creating the board resets the state to Idle; a later call only swaps the context and keeps
     * the existing board and its handlers.
     */
    public synchronized void initWorker(Context context) {
        this.context = context;
        if (disBoard == null) {
            moveToState(DisBoardState.Idle);
            disBoard = new DisBoard();
        }
    }

    /**
     * Restarts the board and, if control had been started before the pause, the control handlers
     * as well.
     */
    public void resumeWork() {
        startWork();
        if (isStartControlHandler) {
            startControlHandle();
        }
    }

    /**
     * Does nothing until initWorker has supplied a context and the board exists.
     */
    public void pauseWork() {
        if (disBoard != null && context != null) {
            moveToState(DisBoardState.Pause);
            disBoard.shutdown(context);
        }
    }

    /**
     * Errors reported by the board are only printed.
     */
    public void startWork() {
        if (disBoard != null && context != null) {
            moveToState(DisBoardState.Start);
            disBoard.start(context, Throwable::printStackTrace);
        }
    }

    /**
     * Throws when a board exists but the context is null, because shutdown needs a context. The
     * state becomes Destroy even without a board; all four handler types this class adds are
     * removed and the board dropped, so initWorker must run again before reuse.
     */
    public synchronized void destroyWorker() {
        if (disBoard != null && context == null) {
            throw new RuntimeException("context is null");
        }
        moveToState(DisBoardState.Destroy);
        if (disBoard != null) {
            disBoard.shutdown(context);
            disBoard.removeHandler(disBoard.summon(ZGNonConnectHBProvisionHandler.class));
            disBoard.removeHandler(disBoard.summon(ZGHBDeviceProvisionHandler.class));
            disBoard.removeHandler(disBoard.summon(ZGNonConnectHBHandler.class));
            disBoard.removeHandler(disBoard.summon(ZGHBDeviceHandler.class));
            disBoard = null;
        }
        context = null;
    }

    /**
     * Pauses both control handlers but leaves them on the board so startControlHandle can resume
     * them; the STOP_DIS_BOARD action also pauses the whole board.
     */
    public void stopControlHandle(BleAppConfigMessages.StopHandlerParams params) {
        if (disBoard == null) return;
        isStartControlHandler = false;
        ZGNonConnectHBHandler handler = disBoard.summon(ZGNonConnectHBHandler.class);
        if (handler != null) handler.pause();
        ZGHBDeviceHandler hbHandler = disBoard.summon(ZGHBDeviceHandler.class);
        if (hbHandler != null) hbHandler.pause();
        if (Objects.equals(params.getWithAction(), STOP_DIS_BOARD)) {
            pauseWork();
        }
    }

    /**
     * Moves the board to Start first, since writes are refused in any other state, then starts
     * whichever control handlers exist.
     */
    public void startControlHandle() {
        if (disBoard == null) return;
        if (disBoardState != DisBoardState.Start) {
            startWork();
        }
        isStartControlHandler = true;
        ZGNonConnectHBHandler handler = disBoard.summon(ZGNonConnectHBHandler.class);
        if (handler != null) {
            handler.start();
        }
        ZGHBDeviceHandler hbHandler = disBoard.summon(ZGHBDeviceHandler.class);
        if (hbHandler != null) {
            hbHandler.start();
        }
    }

    /**
     * Stops the scan handlers that exist; they stay on the board for later startScan calls.
     */
    public void stopScan() {
        if (disBoard == null) return;
        ProvisionHandler provisionHandler = disBoard.summon(ZGHBDeviceProvisionHandler.class);
        if (provisionHandler != null) {
            provisionHandler.stop();
        }
        ProvisionHandler nonProvisionHandler = disBoard.summon(ZGNonConnectHBProvisionHandler.class);
        if (nonProvisionHandler != null) {
            nonProvisionHandler.stop();
        }
    }

    /**
     * Makes sure the needed scan handler exists, starts the requested scan and stops the other
     * type's scan; an unknown type scans both. onScan receives only the type name of the scan that
     * reported. Always returns true.
     */
    public synchronized boolean startScan(int scanMS, String entityType, Object event, Consumer<String> onScan) {
        checkInitProvisions(entityType, event);
        ZGHBDeviceProvisionHandler bleProvisionHandler = disBoard.summon(ZGHBDeviceProvisionHandler.class);
        ZGNonConnectHBProvisionHandler broadcastBlueProvisionHandler = disBoard.summon(ZGNonConnectHBProvisionHandler.class);
        if ("BLE".equals(entityType)) {
            if (broadcastBlueProvisionHandler != null) broadcastBlueProvisionHandler.stop();
            bleProvisionHandler.start(scanMS, (it) -> onScan.accept("BLE"));
        } else if ("BROADCAST_BLUE".equals(entityType)) {
            if (bleProvisionHandler != null) bleProvisionHandler.stop();
            broadcastBlueProvisionHandler.start(scanMS, (it) -> onScan.accept("BROADCAST_BLUE"));
        } else {
            bleProvisionHandler.start(scanMS, (it) -> onScan.accept("BLE"));
            broadcastBlueProvisionHandler.start(scanMS, (it) -> onScan.accept("BROADCAST_BLUE"));
        }
        return true;
    }

    /**
     * Tears down a cached BLE connection by reading ZGHBDeviceHandler's private lruCache and
     * HBConnectionImpl's private mGatt and mConnectCallback through reflection. A MAC with no
     * cached connection does nothing, and any reflection error is printed and swallowed.
     */
    @SuppressLint("MissingPermission")
    public void disconnectBleDevice(String mac) {
        ZGHBDeviceHandler hbDeviceHandler = disBoard.summon(ZGHBDeviceHandler.class);
        if (hbDeviceHandler == null) return;
        try {
            Field mCallbackField = hbDeviceHandler.getClass().getDeclaredField("lruCache");
            mCallbackField.setAccessible(true);
            LRUCache<String, HBConnection> lruCache = (LRUCache<String, HBConnection>) mCallbackField.get(hbDeviceHandler);
            HBConnection hbConnection = lruCache.fetch(mac);
            if (hbConnection != null) {
                Field mGattField = ((HBConnectionImpl) hbConnection).getClass().getDeclaredField("mGatt");
                mGattField.setAccessible(true);
                BluetoothGatt bluetoothGatt = (BluetoothGatt) mGattField.get(hbConnection);
                if (bluetoothGatt != null) {
                    // The GATT link is dropped directly before the connection object itself is
                    // touched.
                    bluetoothGatt.disconnect();
                }

                Field mConnectCallbackField = ((HBConnectionImpl) hbConnection).getClass().getDeclaredField("mConnectCallback");
                mConnectCallbackField.setAccessible(true);
                ConnectCallback mConnectCallback = (ConnectCallback) mConnectCallbackField.get(hbConnection);
                // The callback is told of the disconnect and close by hand, then detached before
                // disconnect() is called on the connection.
                if (mConnectCallback != null) {
                    mConnectCallback.onDisconnected();
                    mConnectCallback.onClose();
                }
                hbConnection.setConnectCallback(null);
                hbConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * EventBus subscriber run on the main thread and also called directly by the state-upload
     * listeners; updates are dropped unless the board is in Start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpdate(BaseDevice device) {
        if (disBoardState != DisBoardState.Start) return;
        updateDevice.setValue(device);
    }

    /**
     * Rebuilds both MAC lists from the new app data, ignoring devices of any other type, then
     * pushes the lists to existing handlers or creates missing control handlers. The lists are
     * rebuilt even when no board exists.
     */
    public void syncData(FlutterAppData oldAppData, FlutterAppData newAppData) {
        nonConnectDeviceMacs.clear();
        hbDeviceMacs.clear();
        for (FlutterAppData.FlutterDevice flutterDevice : newAppData.getDevices()) {
            if (Objects.equals(flutterDevice.getEntityType(), "BLE")) {
                hbDeviceMacs.add(flutterDevice.getMac());
            } else if (Objects.equals(flutterDevice.getEntityType(), "BROADCAST_BLUE")) {
                nonConnectDeviceMacs.add(flutterDevice.getMac());
            }
        }

        // An existing BLE control handler gets the new list; a new one is created only when a
        // board exists and there is at least one BLE MAC.
        ZGHBDeviceHandler hbDeviceHandler = disBoard == null ? null : disBoard.summon(ZGHBDeviceHandler.class);
        if (hbDeviceHandler != null) {
            hbDeviceHandler.updateMacList(hbDeviceMacs);
        } else if (disBoard != null && !hbDeviceMacs.isEmpty()) {
            initHBDeviceControlHandler();
        }

        ZGNonConnectHBHandler nonConnectHBHandler = disBoard == null ? null : disBoard.summon(ZGNonConnectHBHandler.class);
        // The previous network id comes from oldAppData, not from the field overwritten on the
        // next line; a null oldAppData counts as a null id.
        Long broadcastBluetoothNetwork = oldAppData == null ? null : oldAppData.getBroadcastBluetoothNetwork();
        this.broadcastBluetoothNetwork = newAppData.getBroadcastBluetoothNetwork();
        if (disBoard == null) return;
        // A broadcast control handler needs both at least one MAC and a network id.
        boolean inited = !nonConnectDeviceMacs.isEmpty() && this.broadcastBluetoothNetwork != null;
        // Network changed, e.g. old 5 and new 7: the handler built for 5 is removed and, if
        // inited, a new one built for 7. Same network: create the handler only if it is missing,
        // otherwise just refresh its MAC list.
        if (!Objects.equals(broadcastBluetoothNetwork, this.broadcastBluetoothNetwork)) {
            if (nonConnectHBHandler != null) {
                disBoard.removeHandler(nonConnectHBHandler);
            }
            if (inited) {
                initNonConnectDeviceControlHandler();
            }
        } else {
            if (nonConnectHBHandler == null && inited) {
                initNonConnectDeviceControlHandler();
            } else if (nonConnectHBHandler != null) {
                nonConnectHBHandler.updateMacList(nonConnectDeviceMacs);
            }
        }

        // Scan handlers are given the same new lists as the control handlers.
        ZGHBDeviceProvisionHandler provisionHandler = disBoard.summon(ZGHBDeviceProvisionHandler.class);
        if (provisionHandler != null) {
            provisionHandler.updateMacList(hbDeviceMacs);
        }
        ZGNonConnectHBProvisionHandler nonProvisionHandler = disBoard.summon(ZGNonConnectHBProvisionHandler.class);
        if (nonProvisionHandler != null) {
            nonProvisionHandler.updateMacList(nonConnectDeviceMacs);
        }
    }

    /**
     * Arguments for one write; BLE writes use cmdId and data, broadcast writes use opcode,
     * meshAddress, networkId and data. cmdId and opcode are narrowed to a byte when sent, so a
     * cmdId of 300 goes out as 44.
     */
    public static class Command {
        // used for BLE devices
        public int cmdId;
        public byte resultId;
        public byte[] data;
        // used for broadcast devices
        public int opcode;
        public int meshAddress;
        public int networkId;
    }

    /**
     * Routes provisioning by device type and subscribes the caller's observer, cast to each
     * handler's result type: WifiNetworkInfo for ZGHBDevice and NonConnectHBDevice for
     * NonConnectHBDevice. The matching scan handler must already exist, as startScan creates it;
     * any other device type throws.
     */
    public <T> void provisionDevice(BaseDevice device, Map configMap, Observer<T> observer) {
        if (device instanceof ZGHBDevice) {
            ZGHBDeviceProvisionHandler handler = disBoard.summon(ZGHBDeviceProvisionHandler.class);
            handler.provisionDevice(App.getInstance(), ((ZGHBDevice) device)).subscribe((Observer<? super WifiNetworkInfo>) observer);
        } else if (device instanceof NonConnectHBDevice) {
            // The cast unboxes an Integer under networkId and throws on null or another type.
            int networkId = (int) configMap.get("networkId");
            ZGNonConnectHBProvisionHandler nonProvisionHandler = disBoard.summon(ZGNonConnectHBProvisionHandler.class);
            nonProvisionHandler.provisionDevice(App.getInstance(), networkId, (NonConnectHBDevice) device).subscribe((Observer<? super NonConnectHBDevice>) observer);
        } else {
            throw new RuntimeException("unKnown device : " + device.getMacAddress());
        }
    }

    /**
     * Same as the full request with waitGattResponse set to false.
     */
    public void request(String entityType, String mac, Command command, Observer<byte[]> callback) {
        request(entityType, mac, command, false, callback);
    }

    /**
     * Waits for the first reply from one MAC and turns it into the Single's result, or into a
     * timeout error after 18 s; emitter must be assigned before onAdd.
     */
    private class RequestSubscriber implements Subscriber {
        SingleEmitter<byte[]> emitter;
        String mac;
        Handler timeHandle;

        private RequestSubscriber(String mac) {
            this.mac = mac;
            // Handler on the main looper; message 0 is the timeout, and other messages are left
            // unhandled.
            timeHandle = HandlerCompat.createAsync(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    if (msg.what == 0) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(new RuntimeException("timeout"));
                        }
                    } else {
                        return false;
                    }
                    return true;
                }
            });
        }


        /**
         * Arms the 18000 ms timeout; calling it before emitter is assigned throws.
         */
        public void onAdd() {
            if (emitter == null) {
                throw new RuntimeException("emitter is null");
            }
            timeHandle.sendEmptyMessageDelayed(0, 18000L);
        }

        @Override
        public void onArrival(int cmdId, byte[] data, BaseDevice device) {
            // Accepts any id except the state uploads, from the same MAC compared without case; a
            // match cancels the timeout.
            if (mac.equalsIgnoreCase(device.getMacAddress()) && emitter != null && !stateUploadCmdIds.contains(cmdId)) {
                timeHandle.removeCallbacksAndMessages(null);
                if (!emitter.isDisposed())
                    emitter.onSuccess(data);
            }
        }

        /**
         * Clearing emitter turns later arrivals into no-ops, and removing messages cancels a
         * pending timeout.
         */
        public void onRemove() {
            emitter = null;
            timeHandle.removeCallbacksAndMessages(null);
        }

    }

    /**
     * BLE requests run one at a time: one arriving while another is in flight is queued unless its
     * Command is the very same object as the in-flight one. The Single always ends with a value:
     * the reply, or an empty array on timeout, write failure or any other error. Broadcast and
     * unknown types emit an empty array at once without waiting.
     */
    public void request(String entityType, String mac, Command command, boolean waitGattResponse, Observer<byte[]> callback) {
        if ("BLE".equals(entityType)) {
            RequestInfo requestInfo = new RequestInfo();
            requestInfo.entityType = entityType;
            requestInfo.mac = mac;
            requestInfo.command = command;
            requestInfo.waitGattResponse = waitGattResponse;
            requestInfo.callback = callback;
            if (currentQueueRequestInfo == null) {
                currentQueueRequestInfo = requestInfo;
            } else if (currentQueueRequestInfo.command != command) {
                requestInfos.addLast(requestInfo);
                return;
            }
            RequestSubscriber requestSubscriber = new RequestSubscriber(mac);
            Single.create((SingleOnSubscribe<byte[]>) emitter -> {
                        requestSubscriber.emitter = emitter;
                        // Listens on every id from 0 to 254, so the first matching reply settles
                        // the request whatever its id. If summon returns null, this throws and
                        // Single.create turns that into an error, which yields an empty array.
                        for (int cid = 0; cid < 0xff; cid++) {
                            disBoard.summon(ZGHBDeviceHandler.class).subscribe(cid, requestSubscriber);
                        }
                        // The timer starts before the write, so time spent writing counts toward
                        // the 18 s.
                        requestSubscriber.onAdd();
                        write(entityType, mac, command, waitGattResponse, new Observer<Boolean>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {
                            }

                            @Override
                            public void onNext(@NonNull Boolean success) {
                                // A successful write settles nothing here; the reply or the
                                // timeout does.
                                if (!emitter.isDisposed() && !success) {
                                    emitter.onError(new RuntimeException("write failed"));
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                if (!emitter.isDisposed()) {
                                    emitter.onError(e);
                                }
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
                    })
                    .onErrorReturnItem(new byte[0])
                    .doOnError(Throwable::printStackTrace)
                    .toObservable()
                    .doOnComplete(() -> {
                        // Runs after replies and after converted errors alike, since the Single
                        // always succeeds and toObservable completes after its one item; it
                        // unsubscribes, clears the in-flight slot and replays the oldest queued
                        // request.
                        requestSubscriber.onRemove();
                        ZGHBDeviceHandler hbHandler = disBoard == null ? null : disBoard.summon(ZGHBDeviceHandler.class);
                        if (hbHandler != null) {
                            hbHandler.unSubscribe(requestSubscriber);
                        }
                        currentQueueRequestInfo = null;
                        if (!requestInfos.isEmpty()) {
                            RequestInfo info = requestInfos.removeFirst();
                            // The slot holds the dequeued request itself, so its identical Command
                            // passes the check in the recursive call instead of being queued
                            // again.
                            currentQueueRequestInfo = info;
                            request(info.entityType, info.mac, info.command, info.waitGattResponse, info.callback);
                        }
                    })
                    .subscribe(callback);
        } else if ("BROADCAST_BLUE".equals(entityType)) {
            // Unlike write, this path does not check the board state; no reply is awaited and the
            // caller always gets an empty array.
            disBoard.summon(ZGNonConnectHBHandler.class).write(command.networkId, mac, command.meshAddress, (byte) command.opcode, command.data);
            callback.onNext(new byte[0]);
            callback.onComplete();
        } else {
            callback.onNext(new byte[0]);
            callback.onComplete();
        }
    }

    public void write(String entityType, String mac, Command command, Observer<Boolean> callback) {
        write(entityType, mac, command, false, callback);
    }

    /**
     * Reports false unless the board is in Start. BLE writes report the handler's result, with
     * errors printed and mapped to false; broadcast writes report true right after sending, and
     * unknown types report false.
     */
    public void write(String entityType, String mac, Command command, boolean waitGattResponse, Observer<Boolean> callback) {
        if (disBoardState != DisBoardState.Start) {
            callback.onNext(false);
            callback.onComplete();
            return;
        }
        if ("BLE".equals(entityType)) {
            disBoard.summon(ZGHBDeviceHandler.class).write(mac, (byte) command.cmdId, command.data, waitGattResponse)
                    .doOnError(Throwable::printStackTrace)
                    .onErrorReturnItem(false)
                    .subscribe(callback);
        } else if ("BROADCAST_BLUE".equals(entityType)) {
            disBoard.summon(ZGNonConnectHBHandler.class).write(command.networkId, mac, command.meshAddress, (byte) command.opcode, command.data);
            callback.onNext(true);
            callback.onComplete();
        } else {
            callback.onNext(false);
            callback.onComplete();
        }
    }

    public void startOTA(String mac, byte[] data, OTACallback callback) {
        // Only Destroy is rejected here; every other state reaches the BLE control handler.
        if (disBoardState == DisBoardState.Destroy) throw new RuntimeException("disBoard already destroy!");
        disBoard.summon(ZGHBDeviceHandler.class).startOTA(mac, data, callback);
    }

    /**
     * Connects a BLE device with its own HBConnectionImpl but stores it in the BLE control
     * handler's private lruCache, read by reflection. A cached connection that is already
     * connected reports true at once; otherwise the outcome arrives later through
     * ConnectCallbackImpl2.
     */
    public void connectDevice(ZGHBDevice device, final StateCallback resultCallback) {
        final ZGHBDeviceHandler zgHbDeviceHandler = disBoard.summon(ZGHBDeviceHandler.class);

        LRUCache<String, HBConnection> lruCache = null;
        try {
            Field mCallbackField = zgHbDeviceHandler.getClass().getDeclaredField("lruCache");
            mCallbackField.setAccessible(true);
            lruCache = (LRUCache<String, HBConnection>) mCallbackField.get(zgHbDeviceHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ConnectCallbackImpl2 connectCallback = new ConnectCallbackImpl2(zgHbDeviceHandler, device, resultCallback);

        // If reflection failed, lruCache stays null: the cached-connection check is skipped and
        // the new connection is not cached.
        if (lruCache != null) {
            HBConnection hbConnection = lruCache.fetch(device.getMacAddress());
            if (hbConnection != null && hbConnection.isConnected()) {
                resultCallback.apply(true);
                return;
            }
        }
        HBConnection mConnection = new HBConnectionImpl();
        mConnection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
        ZGHBReceiveCallback receiveCallback = new ZGHBReceiveCallback(device, zgHbDeviceHandler);
        mConnection.setReceiveCallback(receiveCallback);
        mConnection.setConnectCallback(connectCallback);
        mConnection.connect(context, true, 1, device.getResult().getDevice());
        if (lruCache != null) {
            // The BiConsumer given with the entry disconnects whatever connection the cache passes
            // to it.
            lruCache.cache(device.getMacAddress(), mConnection, new BiConsumer<String, HBConnection>() {
                @Override
                public void accept(String s, HBConnection hbConnection) {
                    hbConnection.disconnect();
                }
            });
        }
    }

    /**
     * Forwards connection events to the handler's own ConnectCallbackImpl and reports to
     * resultCallback at most once: true on the first onConnected, or false on onClose if nothing
     * was reported yet.
     */
    private static class ConnectCallbackImpl2 implements ConnectCallback {

        private StateCallback resultCallbackCopy;
        private final ZGHBDevice device;
        private final ZGHBDeviceHandler zgHbDeviceHandler;
        private ZGHBDeviceHandler.ConnectCallbackImpl handleCallback;
        private LRUCache<String, HBConnection> lru;

        public ConnectCallbackImpl2(ZGHBDeviceHandler zgHbDeviceHandler, ZGHBDevice device, final StateCallback resultCallback) {
            this.resultCallbackCopy = resultCallback;
            this.device = device;
            this.zgHbDeviceHandler = zgHbDeviceHandler;
        }

        // Builds the handler's own callback lazily from its private connection cache
        private void initHandleCallback() {
            // Built once; if reflection fails it stays null, each later event retries, and
            // forwarding is skipped while it is null.
            if (handleCallback != null) {
                return;
            }
            try {
                Field lruCacheField = zgHbDeviceHandler.getClass().getDeclaredField("lruCache");
                lruCacheField.setAccessible(true);
                lru = (LRUCache<String, HBConnection>) lruCacheField.get(zgHbDeviceHandler);
                handleCallback = new ZGHBDeviceHandler.ConnectCallbackImpl(device, zgHbDeviceHandler, lru);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnecting() {
            initHandleCallback();
            if (handleCallback != null) {
                handleCallback.onConnecting();
            }
        }

        @Override
        public void onConnected() {
            Log.i(TAG, this.device.getMacAddress() + " onConnected");
            // Before forwarding, the handler's private devices entry for this MAC is refreshed and
            // its byte sequence for the MAC removed, both by reflection; errors are printed and
            // forwarding still goes ahead.
            try {
                Field devicesField = zgHbDeviceHandler.getClass().getDeclaredField("devices");
                devicesField.setAccessible(true);
                TimeCapsuleUtils timeTimeCapsuleUtils = (TimeCapsuleUtils) devicesField.get(zgHbDeviceHandler);
                if (timeTimeCapsuleUtils != null) {
                    timeTimeCapsuleUtils.refresh(device.getMacAddress());
                }

                Field sequenceUtilsField = zgHbDeviceHandler.getClass().getDeclaredField("sequenceUtils");
                sequenceUtilsField.setAccessible(true);
                SequenceUtils sequenceUtils = (SequenceUtils) sequenceUtilsField.get(zgHbDeviceHandler);
                if (sequenceUtils != null) {
                    sequenceUtils.removeByteSeq(device.getMacAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            initHandleCallback();
            if (this.handleCallback != null) {
                this.handleCallback.onConnected();
            }
            // Cleared after use so a later onClose cannot report false for the same connection
            // attempt.
            if (resultCallbackCopy != null) {
                resultCallbackCopy.apply(true);
                resultCallbackCopy = null;
            }
        }

        @Override
        public void onDisconnected() {
            Log.i(TAG, this.device.getMacAddress() + " onDisconnected");
            initHandleCallback();
            if (this.handleCallback != null) {
                this.handleCallback.onDisconnected();
            }
        }

        @Override
        public void onClose() {
            Log.i(TAG, this.device.getMacAddress() + " onClose");
            initHandleCallback();
            if (this.handleCallback != null) {
                this.handleCallback.onClose();
            }
            // Reports false only if no result was sent yet, e.g. a connection that closes without
            // ever connecting.
            if (resultCallbackCopy != null) {
                resultCallbackCopy.apply(false);
                resultCallbackCopy = null;
            }
        }
    }
}
