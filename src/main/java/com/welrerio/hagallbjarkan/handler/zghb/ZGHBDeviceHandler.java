/*
 * Tracks BLE devices whose scan records parse as ZGHBDevice and whose MAC is on a caller-supplied
 * list, keeps up to seven live GATT connections to them, and runs writes, request/reply exchanges
 * and firmware updates over those connections. Scan results enter through onFilter, which records
 * the device and posts status events; write and request later look the device up, open or reuse a
 * cached connection through fetch, and send framed data through ZGHBWriteUtils. Every state change
 * runs under the write lock of one shared LockUtils, mostly through the writeLock helper that
 * wraps a body in an Observable. startOTA holds that same lock for the whole update, so other
 * locked calls wait until the update finishes.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.util.Consumer;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.core.LRUCache;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.gatt.impl.HBConnectionImpl;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.CapsuleConsumer;
import com.welrerio.hagallbjarkan.handler.Subscriber;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAResponse;
import com.welrerio.hagallbjarkan.utils.ByteUtil;
import com.welrerio.hagallbjarkan.utils.CompareUtils;
import com.welrerio.hagallbjarkan.utils.ConvertUtil;
import com.welrerio.hagallbjarkan.utils.CrcUtils;
import com.welrerio.hagallbjarkan.utils.LockUtils;
import com.welrerio.hagallbjarkan.utils.ResultFuture;
import com.welrerio.hagallbjarkan.utils.RxJavaObserver;
import com.welrerio.hagallbjarkan.utils.RxJavaUtils;
import com.welrerio.hagallbjarkan.utils.SequenceUtils;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZGHBDeviceHandler extends BaseHandler {
    private final static String TAG = ZGHBDeviceHandler.class.getName();
    /**
     * Devices seen in scans, keyed by MAC and built with a 10 000 ms setting; write, request and
     * startOTA only act on devices found here.
     */
    private final TimeCapsuleUtils<String, ZGHBDevice> devices = new TimeCapsuleUtils<>(10 * 1000);
    /**
     * Allow-list of MACs: scan results for any other address are rejected in onFilter.
     */
    private final Set<String> macAddresses = new HashSet<>();
    /**
     * Open connections keyed by MAC, at most CACHE_SIZE of them; on eviction the callback given in
     * fetch disconnects the link.
     */
    private final LRUCache<String, HBConnection> lruCache;
    /**
     * Per-MAC byte sequence numbers stamped on each write; the counter for a MAC is dropped when
     * its connection is evicted, and all are cleared on shutdown.
     */
    private final SequenceUtils<String> sequenceUtils;
    private final LockUtils lockUtils;
    private final static int CACHE_SIZE = 7;
    private final Context context;
    /**
     * Set by pause and cleared by start, both under the write lock, but read without the lock by
     * isPause and onFilter.
     */
    private boolean isPause = false;
    /**
     * Bound to the main looper so every OTACallback call except onProgress is delivered on the
     * main thread.
     */
    private final Handler mHandler;
    private boolean isOTA;

    @Keep
    public ZGHBDeviceHandler(List<String> macList, Context context) {
        this.lruCache = new LRUCache<>(CACHE_SIZE);
        this.sequenceUtils = new SequenceUtils<>();
        this.lockUtils = new LockUtils();
        this.mHandler = new Handler(Looper.getMainLooper());
        this.isOTA = false;
        // The set copies the given MACs, so later changes to the caller's list have no effect
        // here.
        this.macAddresses.addAll(macList);
        this.context = context;
    }


    @Keep
    public void updateMacList(List<String> macList) {
        // Brings the allow-list in line with macList under the write lock; subscribing straight
        // away makes the update run, and the observer only logs the result.
        this.<Boolean>writeLock(emitter -> {
            List<String> macs = new ArrayList<>(this.macAddresses.size());
            macs.addAll(macAddresses);
            // The current set is copied into a list to compare against macList, with String.equals
            // deciding whether two entries match.
            CompareUtils.compareList(macs, macList)
                    .filter(String::equals)
                    .newList(mac -> {
                        this.macAddresses.add(mac);
                        Log.i("updateMacList", this.toString() + " new mac " + mac);
                    })
                    .remove(mac -> {
                        this.macAddresses.remove(mac);
                        this.devices.remove(mac);
                        HBConnection connection = this.lruCache.fetch(mac);
                        if (connection != null) {
                            connection.disconnect();
                            this.lruCache.remove(mac);
                        }
                        Log.i("updateMacList", this.toString() + " remove mac " + mac);
                    }).execute();
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean aBoolean) {
                Log.i(TAG, "Add mac address succeed : " + macList.toString());
            }
        });
    }


    @Override
    public boolean onFilter(byte[] scanRecord, ScanResult result) {
        // Checked before parsing, so a paused handler rejects every scan result without taking the
        // lock.
        if (isPause()) {
            return false;
        }
        ZGHBDevice device = ZGHBDevice.newDevice(scanRecord, result);
        if (device == null) {
            return false;
        }
        // Only a try-lock is used here, so scanning does not block on a long locked operation such
        // as an OTA update.
        return this.lockUtils.writeTryLock(() -> {
            Log.i(TAG, " device " + device.toString() + " mac " + device.getMacAddress());
            if (!this.macAddresses.contains(device.getMacAddress())) {
                return false;
            }
            // A device that already has a cached connection is accepted but not refreshed or
            // re-posted, so the CONNECTED status set by ConnectCallbackImpl is not replaced by
            // ONLINE.
            if (this.lruCache.contain(device.getMacAddress())) {
                return true;
            }
            device.setStatus(Status.ONLINE);
            // If the MAC is new, get() supplies this device as the stored entry; otherwise
            // accept() copies the fresh scan data into the stored device, and the stored object is
            // what gets posted.
            ZGHBDevice zghbDevice = this.devices.putAndUpdate(device.getMacAddress(), new CapsuleConsumer<ZGHBDevice>() {

                @Override
                public void accept(ZGHBDevice zghbDevice) {
                    zghbDevice.setZGHBDevice(device);
                }

                @Override
                public ZGHBDevice get() {
                    return device;
                }
            });
            this.postEvent(zghbDevice);
            return true;
        }, true);
    }

    @PeriodCheck(milliseconds = 10 * 1000)
    public void deviceStatusCheck() {
        this.devices.forEach((mac, timeCapsule) -> {
            if (!this.lruCache.contain(mac)) {
                timeCapsule.getObj().setStatus(Status.OFFLINE);
            }
            this.postEvent(timeCapsule.getObj());
        });
    }

    @Keep
    public Observable<Boolean> write(String macAddress, byte sceneId, byte[] bytes, boolean isDirect) {
        // Sends bytes to one device under the write lock; the Observable emits the result of
        // ZGHBWriteUtils.write, or errors if the handler is shut down or paused, the device was
        // never seen, or no connection could be opened.
        return writeLock(emitter -> {
            if (this.handlerStatus == HandlerStatus.SHUTDOWN) {
                emitter.onError(new RuntimeException("handler shutdown."));
                return;
            }
            if (this.isPause()) {
                emitter.onError(new RuntimeException("The handler has paused."));
                return;
            }
            ZGHBDevice device = this.devices.fetch(macAddress);
            if (device == null) {
                emitter.onError(new RuntimeException("Not found device."));
                return;
            }
            // Reuses the cached connection, or blocks for up to 15 s while a new one connects; the
            // new receive callback only takes effect when a connection is created.
            HBConnection connection = fetch(device, new ZGHBReceiveCallback(device, this));
            if (connection == null) {
                emitter.onError(new RuntimeException("write failed."));
                return;
            }
            // Each call takes the next sequence byte for this MAC, and the frame format is chosen
            // from the device's BLE version.
            emitter.onNext(ZGHBWriteUtils.write(this.sequenceUtils.nextByteSeq(macAddress), sceneId, bytes, connection, isDirect, ZGHBWriteUtils.getWriteVersion(device.getBleVersion())));
        });
    }

    @Keep
    public Observable<Boolean> write(String macAddress, byte sceneId, byte[] bytes) {
        return write(macAddress, sceneId, bytes, false);
    }

    @Keep
    public Observable<byte[]> request(String macAddress, byte sceneId, byte targetSceneIda, byte[] bytes, boolean isDirect) {
        // Like write, but emits the payload of the first reply that arrives on targetSceneIda from
        // this same device, waiting for it while still holding the write lock.
        return writeLock(emitter -> {
            if (this.handlerStatus == HandlerStatus.SHUTDOWN) {
                emitter.onError(new RuntimeException("handler shutdown."));
                return;
            }
            if (this.isPause()) {
                emitter.onError(new RuntimeException("The handler has paused."));
                return;
            }
            ZGHBDevice device = this.devices.fetch(macAddress);
            if (device == null) {
                emitter.onError(new RuntimeException("Not found device."));
                return;
            }
            HBConnection connection = fetch(device, new ZGHBReceiveCallback(device, this));
            if (connection == null) {
                emitter.onError(new RuntimeException("write failed."));
                return;
            }
            Subscriber subscriber = null;
            try {
                ResultFuture<byte[]> resultFuture = new ResultFuture<>();
                // Replies on the target scene from other devices are ignored by comparing the
                // sender with the device looked up above.
                subscriber = (sid, return_bytes, sender) -> {
                    Log.i(TAG, ConvertUtil.byte2HexStr(return_bytes, return_bytes.length));
                    if (sender.equals(device)) {
                        resultFuture.setValue((byte[]) return_bytes);
                    }
                };
                // Subscribing before the write means a reply that arrives before the write call
                // returns is not missed.
                subscribe(targetSceneIda, subscriber);
                if (!ZGHBWriteUtils.write(this.sequenceUtils.nextByteSeq(macAddress), sceneId, bytes, connection, isDirect, ZGHBWriteUtils.getWriteVersion(device.getBleVersion()))) {
                    resultFuture.setThrowable(new RuntimeException("write failed."));
                }
                // A failed write stores an exception in the future; that exception, or a failure
                // from the 5000 ms wait, reaches the catch and becomes onError.
                emitter.onNext(resultFuture.getValue(5000));
            } catch (Throwable throwable) {
                emitter.onError(throwable);
            } finally {
                // Unsubscribing in finally removes the listener on every path, whether a reply
                // came, the wait failed or the write failed.
                if (subscriber != null) {
                    unSubscribe(subscriber);
                }
            }
        });
    }

    @Keep
    public Observable<byte[]> request(String macAddress, byte sceneId, byte targetSceneId, byte[] bytes) {
        return request(macAddress, sceneId, targetSceneId, bytes, false);
    }

    /**
     * Runs connect on its own thread because connect waits on its result with no limit; if the
     * result is not ready within timeout ms, null is returned while that thread keeps running.
     */
    private HBConnection connectWithTimeout(ZGHBDevice device, int timeout) {
        ResultFuture<HBConnection> resultFuture = new ResultFuture<>();
        Thread connect = new Thread(() -> {
            try {
                HBConnection connection = connect(device);
                resultFuture.setValue(connection);
            } catch (Throwable throwable) {
                Log.e(TAG, "Connect error: " + throwable.getMessage());
                resultFuture.setThrowable(throwable);
            }
        });
        connect.start();
        try {
            return resultFuture.getValue(timeout);
        } catch (Throwable throwable) {
            Log.e(TAG, "Connect timeout after " + timeout + "ms: " + throwable.getMessage());
            return null;
        }
    }

    private HBConnection connect(ZGHBDevice device) {
        // Opens a connection used only for OTA: notifications come from the OTA characteristic,
        // and the link is neither cached nor given a receive callback here.
        ResultFuture<Boolean> resultFuture = new ResultFuture<>();
        HBConnection hbConnection = new HBConnectionImpl();
        hbConnection.setEnableNotifyCharacteristic(Service.OTA_SERVICE_UUID, Service.OTA_READ_UUID);
        hbConnection.setConnectCallback(new ConnectCallback() {
            @Override
            public void onClose() {
                Log.i(TAG, "onClose");
                resultFuture.setValue(false);
            }

            @Override
            public void onConnected() {
                Log.i(TAG, "onConnected");
                resultFuture.setValue(true);
            }

            @Override
            public void onConnecting() {
                Log.i(TAG, "onConnecting");
            }

            @Override
            public void onDisconnected() {
                Log.i(TAG, "onDisconnected");
            }
        });
        // A 512-byte MTU is requested only for devices whose write version is 1 or higher; here it
        // is set before connect, unlike in fetch.
        if (ZGHBWriteUtils.getWriteVersion(device.getBleVersion()) >= 1) {
            hbConnection.setRequestMtu(512);
        }

        try {
            hbConnection.connect(this.context, true, 2, device.getResult().getDevice());
            // Waits with no limit until onConnected sets true or onClose sets false; false, or any
            // throw, gives null.
            if (!resultFuture.getValue()) {
                return null;
            }
        } catch (Throwable throwable) {
            Log.e(TAG, String.valueOf(throwable.getMessage()));
            return null;
        }
        return hbConnection;
    }

    private HBConnection fetch(ZGHBDevice device, ReceiveCallback receiveCallback) {
        // Returns the cached connection for the device or opens one; the caller gets null if the
        // connection did not succeed within 15 s.
        HBConnection hbConnection = this.lruCache.fetch(device.getMacAddress());
        if (hbConnection == null) {
            hbConnection = new HBConnectionImpl();
            hbConnection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
            hbConnection.setReceiveCallback(receiveCallback);
            ConnectCallbackImpl connectCallback = new ConnectCallbackImpl(device, this, this.lruCache);
            hbConnection.setConnectCallback(connectCallback);
            // The link is created with the data-service characteristic for notifications and a
            // ConnectCallbackImpl that also evicts the MAC from the cache when the link closes.
            hbConnection.connect(this.context, true, 1, device.getResult().getDevice());
            if (ZGHBWriteUtils.getWriteVersion(device.getBleVersion()) >= 1) {
                hbConnection.setRequestMtu(512);
            }
            boolean isSuccess = connectCallback.syncConnect();
            if (!isSuccess) {
                // On failure the link is closed, onClose is called directly so any cache entry for
                // this MAC is removed, and the callback is cleared so later link events no longer
                // update the device.
                hbConnection.disconnect();
                connectCallback.onClose();
                hbConnection.setConnectCallback(null);
                return null;
            }
            try {
                // Waits 50 ms after a successful connect before the connection is cached and
                // handed to the caller; an interrupt only prints a stack trace and processing
                // continues.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // When the cache evicts this entry, a device that is still connected is refreshed in
            // devices, then the link is closed and the MAC's sequence counter is dropped, so a new
            // connection starts a fresh sequence.
            this.lruCache.cache(device.getMacAddress(), hbConnection, (mac, connection) -> {
                if (connection.isConnected()) {
                    this.devices.refresh(mac);
                }
                connection.disconnect();
                this.sequenceUtils.removeByteSeq(mac);
            });

        }
        return hbConnection;
    }

    private void onComplete(HBConnection connection, OTACallback otaCallback) {
        connection.disconnect();
        mHandler.post(otaCallback::onComplete);
        this.isOTA = false;
    }

    private void onFailed(HBConnection connection, OTACallback otaCallback, OTAException otaException) {
        connection.disconnect();
        mHandler.post(() -> otaCallback.onFailed(otaException));
        this.isOTA = false;
    }

    /**
     * Wraps a body in an Observable whose work runs inside the write lock, so the body runs when
     * the Observable is subscribed.
     */
    private <T> Observable<T> writeLock(Consumer<ObservableEmitter<T>> emitter) {
        return RxJavaUtils.create(emitter1 -> this.lockUtils.writeLock(() -> {
            try {
                emitter.accept(emitter1);
            } finally {
                // Completing in finally ends the stream even when the body returns early after
                // onError or throws.
                emitter1.onComplete();
            }
        }));
    }


    @Keep
    public void addMacAddress(String macAddress) {
        // Allow-lists one more MAC under the write lock; its device is recorded only when a later
        // scan result for it passes onFilter.
        this.<Boolean>writeLock(emitter -> {
            this.macAddresses.add(macAddress);
            emitter.onNext(true);

        }).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean aBoolean) {
                Log.i(TAG, "Add mac address succeed : " + macAddress);
            }
        });
    }

    @Keep
    public void removeMacAddress(String macAddress) {
        // Removes one MAC together with its device and its cached connection, which is
        // disconnected first.
        this.<Boolean>writeLock(emitter -> {
            this.macAddresses.remove(macAddress);
            this.devices.remove(macAddress);
            HBConnection connection = this.lruCache.fetch(macAddress);
            if (connection != null) {
                connection.disconnect();
                this.lruCache.remove(macAddress);
            }
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean aBoolean) {
                Log.i(TAG, "remove mac address succeed : " + macAddress);
            }
        });
    }

    public void startOTA(String macAddress, byte[] bytes, OTACallback otaCallback) {

        // Runs the whole update on a new thread holding the write lock, so locked calls such as
        // write, request and pause wait until it ends; results reach otaCallback through the
        // main-thread handler.
        Thread thread = new Thread(() -> {
            this.lockUtils.writeLock(() -> {
                ZGHBDevice zghbDevice = this.devices.fetch(macAddress);
                if (zghbDevice == null) {
                    mHandler.post(() -> otaCallback.onFailed(new RuntimeException("Not found device.")));
                    return;
                }
                this.isOTA = true;
                // All cached connections are closed first, so the OTA link opened next is the only
                // one this handler keeps.
                this.lruCache.removeAll((mac, connection) -> connection.disconnect());
                // Waits up to 15 s for the OTA link; if it does not connect, the update fails with
                // DISCONNECT.
                HBConnection hbConnection = connectWithTimeout(zghbDevice, 15 * 1000);
                if (hbConnection == null) {
                    Log.i(TAG, "hbConnection");
                    mHandler.post(() -> otaCallback.onFailed(OTAException.DISCONNECT));
                    return;
                }
                // The steps run in order and stop at the first one that fails; each failure closes
                // the link and reports that step's exception.
                try {
                    int writeVersion = ZGHBWriteUtils.getWriteVersion(zghbDevice.getBleVersion());
                    ZGOTAReceiveCallback zgotaReceiveCallback = new ZGOTAReceiveCallback();
                    hbConnection.setReceiveCallback(zgotaReceiveCallback);
                    Log.i(TAG, " start step one ");
                    boolean result = stepOne(zgotaReceiveCallback, hbConnection, writeVersion);
                    if (!result) {
                        onFailed(hbConnection, otaCallback, OTAException.STEP_ONE_FAILED);
                        Log.i(TAG, "step one failed");
                        return;
                    }
                    Log.i(TAG, " start step two ");
                    result = stepTwo(zgotaReceiveCallback, hbConnection, otaCallback, bytes, writeVersion);
                    if (!result) {
                        Log.i(TAG, "step two failed");
                        onFailed(hbConnection, otaCallback, OTAException.STEP_TWO_FAILED);
                        return;
                    }
                    Log.i(TAG, " start step three ");
                    result = stepThree(zgotaReceiveCallback, hbConnection, bytes, writeVersion);
                    if (!result) {
                        onFailed(hbConnection, otaCallback, OTAException.STEP_THREE_FAILED);
                        Log.i(TAG, "step three failed");
                        return;
                    }
                    onComplete(hbConnection, otaCallback);
                } catch (Throwable throwable) {
                    Log.i(TAG, String.valueOf(throwable.getMessage()));
                    onFailed(hbConnection, otaCallback, OTAException.DISCONNECT);
                }
            });
        });
        thread.start();
    }

    /**
     * Sends OTA command 1 and waits up to 5000 ms for its reply; the step passes only if that
     * reply is OK.
     */
    private boolean stepOne(ZGOTAReceiveCallback zgotaReceiveCallback, HBConnection hbConnection, int writeVersion) {
        ResultFuture<OTAResponse> resultFuture = new ResultFuture<>();
        zgotaReceiveCallback.setResultFuture(resultFuture);
        byte[] data = null;
        // For write version 0 the command goes out with no data; for later versions it carries the
        // version as one byte.
        if (writeVersion > 0) {
            data = new byte[]{(byte) writeVersion};
        }
        boolean result = ZGHBWriteUtils.writeOTA(1, data, hbConnection, writeVersion);
        if (!result) {
            return false;
        }
        OTAResponse otaResponse = resultFuture.getValue(5000);
        return otaResponse.isOk();
    }

    /**
     * Sends OTA command 3 carrying the CRC of the whole image, computed with seed 0, then waits up
     * to 15 s for the device to accept it.
     */
    private boolean stepThree(ZGOTAReceiveCallback zgotaReceiveCallback, HBConnection hbConnection, byte[] bytes, int writeVersion) {
        ResultFuture<OTAResponse> resultFuture = new ResultFuture<>();
        zgotaReceiveCallback.setResultFuture(resultFuture);
        int crc = CrcUtils.generateCRC(bytes, 0);
        byte[] crcData = ByteUtil.toBytes(crc);
        Log.i(TAG, " crc " + crc + " crc hex " + ConvertUtil.byte2HexStr(crcData, crcData.length) + " writeVersion " + writeVersion);
        boolean result = ZGHBWriteUtils.writeOTA(3, crcData, hbConnection, writeVersion);
        if (!result) {
            return false;
        }
        OTAResponse otaResponse = resultFuture.getValue(15 * 1000);
        Log.i(TAG, " response " + otaResponse.toString());
        return otaResponse.isOk();
    }

    private boolean stepTwo(ZGOTAReceiveCallback zgotaReceiveCallback, HBConnection hbConnection, OTACallback otaCallback, byte[] bytes, int writeVersion) {
        // Splits the image into segments of maxLength - 4 data bytes, each sent after a 2-byte
        // index; with maxLength 20 and a 40-byte image, max is 16, 40 % 16 = 8, so maxSeg is 3 and
        // each segment adds about 33.3 percent of progress.
        int maxLength = ZGHBWriteUtils.getTransportMaxLength(hbConnection, writeVersion);
        int max = maxLength - 4;
        int maxSeg;
        if (bytes.length % (maxLength - 4) == 0) {
            maxSeg = bytes.length / (maxLength - 4);
        } else {
            maxSeg = bytes.length / (maxLength - 4) + 1;
        }
        float factor = 100F / maxSeg;
        Log.i(TAG, "maxSeg " + maxSeg + " factor " + factor);
        int index = 0;
        try {
            do {
                byte[] localBytes;
                // The last segment holds only the remainder: in the example, index 2 gets 40 - 16
                // * 2 = 8 bytes in a 10-byte packet, while earlier segments fill maxLength - 2 =
                // 18 bytes.
                if (index == maxSeg - 1) {
                    // 2 byte index
                    int length = bytes.length - max * index;
                    localBytes = new byte[length + 2];
                    Log.i(TAG, "last length " + length);
                    System.arraycopy(bytes, max * index, localBytes, 2, length);
                } else {
                    //2 byte index
                    localBytes = new byte[maxLength - 2];
                    System.arraycopy(bytes, max * index, localBytes, 2, max);
                }
                // The index is written big-endian, so index 258 becomes bytes 0x01 0x02.
                localBytes[0] = (byte) ((index & 0xFF00) >> 8 & 0xff);
                localBytes[1] = (byte) (index & 0xff);
                OTAResponse otaResponse = null;
                //retry
                for (int i = 0; i < 10; i++) {
                    try {
                        ResultFuture<OTAResponse> resultFuture = new ResultFuture<>();
                        zgotaReceiveCallback.setResultFuture(resultFuture);

                        Log.i(TAG, " b " + ConvertUtil.byte2HexStr(localBytes, localBytes.length));
                        boolean result = ZGHBWriteUtils.writeOTA(2, localBytes, hbConnection, writeVersion);
                        if (!result) {
                            return false;
                        }
                        otaResponse = resultFuture.getValue(3000);
                        break;
                    } catch (RuntimeException runtimeException) {
                        Log.e(TAG, "time out retry");
                    }
                }
                if (otaResponse == null) {
                    return false;
                }
                byte[] otaPayload = otaResponse.getPayload();
                // The device echoes a big-endian segment number in the first two payload bytes;
                // that number drives progress and decides where to go next.
                int recSeq = ((otaPayload[0] & 0xff) << 8) | (otaPayload[1] & 0xff);
                otaCallback.onProgress((int) (recSeq * factor));
                Log.i(TAG, "recSeq " + recSeq);
                if (recSeq == maxSeg - 1) {
                    break;
                }
                // The next segment follows the one the device acknowledged, not the one just sent,
                // so a lower acknowledgement makes the upload resend from there; the loop ends
                // only when the last segment is acknowledged.
                index = recSeq + 1;
            } while (true);
        } catch (Throwable throwable) {
            Log.e(TAG, String.valueOf(throwable.getMessage()));
            return false;
        }
        return true;
    }

    @Override
    public void onAdd() {
        Log.i(TAG, this.toString() + " onAdd ");
    }

    @Override
    public void onRemove() {
        Log.i(TAG, this.toString() + " onRemove ");
    }

    public void pause() {
        // Sets the pause flag and closes every cached connection; write and request then fail, and
        // onFilter rejects scan results until start is called.
        writeLock(emitter -> {
            this.isPause = true;
            this.lruCache.removeAll((mac, connection) -> connection.disconnect());
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onNext(@NonNull Object o) {
                Log.i(TAG, "ZGHBDeviceHandler pause.");
            }
        });
    }

    public boolean isPause() {
        return this.isPause;
    }

    public void start() {
        // Clears the pause flag under the write lock; no emission happens, so the onNext log is
        // never reached.
        writeLock(emitter -> this.isPause = false).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onNext(@NonNull Object o) {
                Log.i(TAG, "ZGHBDeviceHandler start.");
            }
        });
    }

    @Override
    public void onShutdown() {
        // Closes all cached connections, posts every recorded device as OFFLINE, then clears
        // devices and sequence counters; the posts happen before clear because the events read the
        // stored device objects.
        writeLock(emitter -> {
            this.lruCache.removeAll((mac, connection) -> connection.disconnect());
            this.devices.forEachAll((mac, timeCapsule) -> {
                timeCapsule.getObj().setStatus(Status.OFFLINE);
                this.postEvent(timeCapsule.getObj());
            });
            this.devices.clear();
            this.sequenceUtils.clear();
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onNext(@NonNull Object o) {
                Log.i(TAG, this.toString() + " shutdown. ");
            }

            @Override
            public void onError(@NonNull Throwable throwable) {
                Log.e(TAG, String.valueOf(throwable.getMessage()));
            }
        });

    }

    /**
     * Connection listener used by fetch: it turns the first link result into a one-shot Boolean
     * future, posts CONNECTED and DISCONNECT statuses for the device, and evicts the MAC from the
     * cache when the link closes.
     */
    public static class ConnectCallbackImpl implements ConnectCallback {
        private final ResultFuture<Boolean> future = new ResultFuture<>();
        private final ZGHBDevice device;
        private final BaseHandler baseHandler;
        private final LRUCache<String, HBConnection> lruCache;

        public ConnectCallbackImpl(ZGHBDevice device, BaseHandler baseHandler, LRUCache<String, HBConnection> lruCache) {
            this.device = device;
            this.baseHandler = baseHandler;
            this.lruCache = lruCache;
        }

        @Override
        public void onClose() {
            // Besides reporting failure to a waiting syncConnect, closing removes the cache entry
            // so a closed link is never handed out again.
            this.future.setValue(false);
            this.lruCache.remove(this.device.getMacAddress());
            Log.i(TAG, "onClose");
        }

        @Override
        public void onConnected() {
            this.future.setValue(true);
            this.device.setStatus(Status.CONNECTED);
            this.baseHandler.postEvent(device);
            Log.i(TAG, "onConnected." + this.device.getMacAddress());
        }

        @Override
        public void onConnecting() {
            Log.i(TAG, "onConnecting..." + this.device.getMacAddress());
        }

        @Override
        public void onDisconnected() {
            this.device.setStatus(Status.DISCONNECT);
            this.baseHandler.postEvent(this.device);
            Log.i(TAG, "onDisconnected." + this.device.getMacAddress());
        }

        /**
         * A time of 0 waits with no limit; otherwise it waits up to time ms, and a timeout or any
         * other throw counts as a failed connection.
         */
        public boolean syncConnect(int time) {
            try {
                if (time == 0) {
                    return this.future.getValue();
                }
                return this.future.getValue(time);
            } catch (Throwable throwable) {
                Log.i(TAG, " throwable " + throwable.getMessage());
                return false;
            }
        }

        /**
         * Waits up to 15 s, which bounds how long fetch holds the write lock while connecting.
         */
        public boolean syncConnect() {
            return syncConnect(15 * 1000);
        }

    }
}
