/*
 * Implements HBConnection over a single BLE GATT client. A connection passes through link-up,
 * service discovery, an MTU request and an optional notification enable. state is DISCONNECTED,
 * becomes CONNECTING at link-up and becomes CONNECTED only in onMtuChanged, which reports
 * onConnected after 250 ms. Writes are serialised through writeMessagesQueue: its head is the
 * write the platform is working on until onCharacteristicWrite completes it and sends the next.
 * With autoReconnect, a background thread opens a client and waits on this monitor until
 * onDisconnected wakes it, counting attempts down. Link and setup failures funnel into
 * onDisconnected, which fails pending writes, closes the client and reports the drop.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.utils.ConvertUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @noinspection AlibabaAvoidManuallyCreateThread, AlibabaUndefineMagicConstant
 */
public class HBConnectionImpl extends BluetoothGattCallback implements HBConnection {

    private static final String TAG = HBConnectionImpl.class.getName();
    /**
     * Descriptor written with ENABLE_NOTIFICATION_VALUE in onMtuChanged to turn on notifications
     * for the chosen characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Map<UUID, BluetoothGattService> mServices = new HashMap<>();
    /**
     * The head is the write already handed to the platform and awaiting onCharacteristicWrite; the
     * entries behind it wait in arrival order.
     */
    private final ConcurrentLinkedDeque<Writer> writeMessagesQueue = new ConcurrentLinkedDeque<>();
    /**
     * Attempts left for the reconnect loop; a negative count never decrements, so it retries
     * without limit. Example: starting at 3, passes count it down to 2, 1 and 0, and the fourth
     * pass sees 0, disconnects and reports onClose, so there are three attempts.
     */
    private final AtomicInteger attemptConnect = new AtomicInteger(-1);
    private final Set<ReceiveCallback> receiveCallbacks = new HashSet<>();
    private ConnectCallback mConnectCallback;
    private ReceiveCallback mReceiveCallback;
    private BluetoothGatt mGatt;
    /**
     * Restored into attemptConnect after each full connect, so a later drop gets the whole budget
     * again.
     */
    private int initAttemptConnect = -1;
    /**
     * Usable payload size returned by getMtu; after the exchange it is the negotiated MTU minus 4,
     * e.g. 247 gives 243.
     */
    private int MTU = 186;
    private int requestMtu = 186;
    private int state = BluetoothGatt.STATE_DISCONNECTED;
    /**
     * Set by disconnect() and cleared by connect(); it ends the reconnect loop and makes write()
     * fail at once.
     */
    private boolean isDisconnected = false;
    /**
     * Blocks a second connect() until disconnect() sets it back to true.
     */
    private boolean enableConnect = true;
    /**
     * onMtuChanged ignores MTU events until discovery has succeeded.
     */
    private boolean servicesDiscovered = false;
    private UUID notifyServiceUuId;
    private UUID notifyCharacteristicUuId;


    /**
     * Sleeps 500 ms before each attempt. Both callers hold this monitor here, so platform
     * callbacks that lock it wait out the delay; mGatt is replaced on every call.
     */
    private void connectGatt(Context context, BluetoothDevice device) {
        Log.i(TAG, "connectGatt: ");
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mGatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Looks in the discovery cache first, then scans the live client's services; a match found by
     * the scan is not cached, and null means neither has the UUID.
     */
    private BluetoothGattService getBluetoothGattService(UUID uuid) {
        BluetoothGattService bluetoothGattService = mServices.get(uuid);
        if (bluetoothGattService == null && mGatt != null) {
            for (BluetoothGattService s : mGatt.getServices()) {
                if (uuid.equals(s.getUuid())) {
                    return s;
                }
            }
        }
        return bluetoothGattService;
    }

    /**
     * The loop's update step removes each writer after its future is failed, so the queue ends
     * empty, and the in-flight head fails too.
     */
    private void notifyWriteFutureDisconnect() {
        for (Iterator<Writer> iterator = this.writeMessagesQueue.iterator(); iterator.hasNext(); iterator.remove()) {
            iterator.next().writeFuture.setThrowable(new RuntimeException("write failed."));
        }
    }

    /**
     * Single teardown path: it fails pending writes, closes the client, then notify() wakes the
     * reconnect thread parked in wait(). It has no guard of its own, so each call repeats the
     * teardown and the onDisconnected report.
     */
    private void onDisconnected() {
        synchronized (this) {
            Log.i(TAG, "onDisconnected.");
            servicesDiscovered = false;
            mServices.clear();
            notifyWriteFutureDisconnect();
            releaseConnection();
            state = BluetoothGatt.STATE_DISCONNECTED;
            notify();
            if (mConnectCallback != null) {
                mConnectCallback.onDisconnected();
            }
        }
    }

    /**
     * Invokes a method named refresh found by reflection; any failure to find or run it is only
     * logged, and disconnect and close still run.
     */
    private void releaseConnection() {
        if (mGatt != null) {
            try {
                mGatt.getClass().getMethod("refresh").invoke(mGatt);
            } catch (Exception e) {
                Log.w(TAG, "An exception occurred while refreshing device", e);
            }
            mGatt.disconnect();
            mGatt.close();
        }
    }

    /**
     * Called after a write succeeded: the head is completed with true, refused writers are
     * dropped, and the first accepted one is put back as the new head. Example: with A, B and C
     * queued and B refused, A gets true, B fails and C becomes the head.
     */
    private void writeNext() {
        Writer writer = writeMessagesQueue.pollFirst();
        if (writer != null) {
            writer.writeFuture.set(true);
            writer = writeMessagesQueue.pollFirst();
            // A writer the platform refuses has already had its future failed; go on to the next.
            while (writer != null && !writeValue(writer)) {
                writer = writeMessagesQueue.pollFirst();
            }
            if (writer != null) {
                writeMessagesQueue.addFirst(writer);
            }
        }
    }

    /**
     * Returns true only when the platform accepted the write; on every false path the writer's
     * future has already been failed. CONNECTING still lets writes through.
     */
    private boolean writeValue(Writer writer) {
        if (state == BluetoothGatt.STATE_DISCONNECTED) {
            writer.writeFuture.setThrowable(new RuntimeException("write failed."));
            return false;
        } else {
            BluetoothGattService bluetoothGattService = getBluetoothGattService(writer.serviceUuId);

            if (bluetoothGattService == null) {
                writer.writeFuture.setThrowable(new NullPointerException("Not found the service uuid : " + writer.serviceUuId.toString()));
            } else {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(writer.characteristicUuId);
                if (bluetoothGattCharacteristic == null) {
                    writer.writeFuture.setThrowable(new NullPointerException("Not found the characteristic uuid : " + writer.characteristicUuId.toString()));
                } else {
                    // A reliable write waits for the peripheral's response; otherwise the write is
                    // sent without one.
                    int writeType = writer.isReliable ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                    boolean result;
                    // From API 33 the value is passed with the call and a status code is compared;
                    // older versions stage the value and type on the shared characteristic object
                    // first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        result = mGatt.writeCharacteristic(bluetoothGattCharacteristic, writer.bytes, writeType) == BluetoothStatusCodes.SUCCESS;
                    } else {
                        //先设置value
                        bluetoothGattCharacteristic.setValue(writer.bytes);
                        //再设置writeType
                        bluetoothGattCharacteristic.setWriteType(writeType);
                        result = mGatt.writeCharacteristic(bluetoothGattCharacteristic);
                    }

                    Log.i(TAG, "writer.bytes : " + ConvertUtil.byte2HexStr(writer.bytes, writer.bytes.length));
                    if (result) {
                        return true;
                    } else {
                        writer.writeFuture.setThrowable(new RuntimeException("write failed."));
                    }
                }
            }
            return false;
        }
    }


    /**
     * Callbacks are held in a set, so adding the same one twice keeps one entry; they are called
     * after mReceiveCallback.
     */
    @Override
    public void addReceiveCallback(ReceiveCallback receiveCallback) {
        synchronized (this) {
            receiveCallbacks.add(receiveCallback);
        }
    }

    @Override
    public void connect(final Context context, boolean autoReconnect, int attemptConnect, BluetoothDevice device) {
        synchronized (this) {
            if (!enableConnect) {
                return;
            }
            initAttemptConnect = attemptConnect;
            this.attemptConnect.set(attemptConnect);
            enableConnect = false;
            isDisconnected = false;

            if (autoReconnect) {
                new Thread(() -> {
                    // Each pass opens one client and waits on this monitor; only a notify from
                    // onDisconnected or an interrupt starts the next pass.
                    while (!isDisconnected) {
                        synchronized (HBConnectionImpl.this) {
                            try {
                                if (isDisconnected) {
                                    Log.i(TAG, " isDisconnected true");
                                    return;
                                }
                                // An exhausted budget ends the loop through disconnect(), which
                                // sets isDisconnected before the callback hears onClose.
                                if (HBConnectionImpl.this.attemptConnect.get() == 0) {
                                    disconnect();
                                    if (mConnectCallback != null) {
                                        mConnectCallback.onClose();
                                    }
                                    return;
                                } else {
                                    if (mConnectCallback != null) {
                                        mConnectCallback.onConnecting();
                                    }

                                    // Only a positive budget counts down; a negative one keeps its
                                    // value and allows endless retries.
                                    if (HBConnectionImpl.this.attemptConnect.get() > 0) {
                                        HBConnectionImpl.this.attemptConnect.decrementAndGet();
                                    }
                                    Log.i(TAG, "Connecting...");
                                    connectGatt(context, device);
                                    // wait() releases the monitor so platform callbacks can run
                                    // while the attempt is in progress.
                                    wait();
                                }
                            } catch (InterruptedException e) {
                                Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                            }
                        }
                    }
                }).start();
            } else {
                if (this.mConnectCallback != null) {
                    mConnectCallback.onConnecting();
                }
                connectGatt(context, device);
            }
        }
    }

    @Override
    public void disconnect() {
        synchronized (this) {
            // A repeated call does nothing; the first call also sets enableConnect so connect()
            // can be called again.
            if (isDisconnected) {
                return;
            }
            isDisconnected = true;
            enableConnect = true;
            onDisconnected();
        }
    }

    @Override
    public int getMtu() {
        return MTU;
    }

    @Override
    public boolean isConnected() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            if (isDisconnected) {
                onDisconnected();
                return;
            }
            // A notification arriving after disconnect() or before setup finishes triggers
            // teardown instead of being delivered.
            if (state != BluetoothProfile.STATE_CONNECTED) {
                onDisconnected();
                return;
            }

            if (mReceiveCallback != null) {
                mReceiveCallback.onCharacteristicChanged(characteristic.getUuid(), characteristic.getValue());
            }
            for (ReceiveCallback receiveCallback : receiveCallbacks) {
                receiveCallback.onCharacteristicChanged(characteristic.getUuid(), characteristic.getValue());
            }
        }
    }

    @Override
    public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        synchronized (this) {
            // A failed write tears down the whole link, failing every queued write, not just this
            // one.
            if (status != BluetoothGatt.GATT_SUCCESS || isDisconnected) {
                onDisconnected();
                return;
            }
            writeNext();
        }
    }

    @Override
    public void onConnectionStateChange(@NonNull BluetoothGatt gatt, int status, int newState) {

        Log.i(TAG, "onConnectionStateChange:  status: " + status + " newState: " + newState);
        synchronized (this) {
            // STATE_CONNECTING marks setup between link-up and MTU exchange. A repeated link-up in
            // that window is dropped; a link lost in it is reported below.
            if (state == BluetoothGatt.STATE_CONNECTING && newState == BluetoothProfile.STATE_CONNECTED) {
                return;
            }

            // CONNECTED is not stored here; state reaches it only after the MTU exchange in
            // onMtuChanged.
            if (BluetoothProfile.STATE_CONNECTED != newState) {
                state = newState;
            }

            Log.i(TAG, " connection state  " + state + " status " + status);
            // A successful link-up starts setup with an emptied cache; the result of discovery
            // arrives in onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED && !isDisconnected) {
                state = BluetoothGatt.STATE_CONNECTING;
                servicesDiscovered = false;
                mServices.clear();
                if (gatt.discoverServices()) {
                    Log.i(TAG, " discover services succeed. ");
                } else {
                    Log.i(TAG, " discover services failed. ");
                    onDisconnected();
                }
            } else {
                // Any failed status, disconnected state or link-up after disconnect() ends in
                // teardown.
                onDisconnected();
            }
        }
    }

    @Override
    public void onMtuChanged(@NonNull BluetoothGatt gatt, int mtu, int status) {

        // Checked outside the lock, so MTU events before discovery succeeds are ignored entirely.
        if (!servicesDiscovered) {
            return;
        }
        synchronized (this) {
            if (status != BluetoothGatt.GATT_SUCCESS || isDisconnected) {
                onDisconnected();
                return;
            }
            Log.i(TAG, " onMtuChange " + mtu);
            MTU = mtu - 4;
            // Notifications are enabled only if setEnableNotifyCharacteristic was called; a
            // missing service or characteristic is passed over and setup still completes.
            if (notifyServiceUuId != null && notifyCharacteristicUuId != null) {
                BluetoothGattService bluetoothGattService = mServices.get(notifyServiceUuId);
                if (bluetoothGattService != null) {
                    BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(notifyCharacteristicUuId);
                    if (characteristic != null) {
                        if (!gatt.setCharacteristicNotification(characteristic, true)) {
                            onDisconnected();
                            Log.i(TAG, " enable notification failed.");
                            return;
                        }
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean result = gatt.writeDescriptor(descriptor);
                        Log.i(TAG, " enable notification succeed. " + result);
                    }
                }
            }

            // Setup is complete here, so the retry budget is restored for the next drop.
            state = BluetoothProfile.STATE_CONNECTED;
            attemptConnect.set(initAttemptConnect);

            mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            if (mConnectCallback != null) {
                // The callback runs on a new thread after 250 ms, outside this monitor, and
                // rechecks the field in case it was cleared meanwhile.
                new Thread(() -> {
                    try {
                        Thread.sleep(250);
                        if (mConnectCallback != null) {
                            mConnectCallback.onConnected();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }).start();
            }
        }
    }

    @Override
    public void onServicesDiscovered(@NonNull BluetoothGatt gatt, int status) {
        synchronized (this) {
            // Reset to the requested size before the checks, so getMtu reports the requested value
            // until the exchange finishes.
            this.MTU = this.requestMtu;
            if (status != BluetoothGatt.GATT_SUCCESS || isDisconnected) {
                onDisconnected();
                return;
            }
            servicesDiscovered = true;
            final List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
            // A discovery that finds no services is treated as a failed connection.
            if (bluetoothGattServices.isEmpty()) {
                Log.i(TAG, "onServicesDiscovered failed: gattServices is empty " + status);
                onDisconnected();
                return;
            }
            for (BluetoothGattService s : bluetoothGattServices) {
                mServices.put(s.getUuid(), s);
                Log.i(TAG, "service " + s.getUuid().toString());
                List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    Log.i(TAG, " characteristic " + characteristic.getUuid().toString());
                }
            }
            if (!gatt.requestMtu(this.MTU)) {
                onDisconnected();
            }
            Log.i(TAG, " request mtu succeed. ");
        }
    }

    /**
     * Only the set is affected; a callback given to setReceiveCallback stays in place.
     */
    @Override
    public void removeCallback(ReceiveCallback receiveCallback) {
        synchronized (this) {
            receiveCallbacks.remove(receiveCallback);
        }
    }

    @Override
    public void setConnectCallback(ConnectCallback connectCallback) {
        mConnectCallback = connectCallback;
    }

    /**
     * Read in onMtuChanged, so it must be called before the MTU exchange to take effect for this
     * connection.
     */
    @Override
    public void setEnableNotifyCharacteristic(UUID serviceUuId, UUID characteristicUuId) {
        notifyServiceUuId = serviceUuId;
        notifyCharacteristicUuId = characteristicUuId;
    }

    @Override
    public void setMtu(int mtu) {
        MTU = mtu;
    }

    @Override
    public void setReceiveCallback(ReceiveCallback receiveCallback) {
        mReceiveCallback = receiveCallback;
    }

    /**
     * Used at the next service discovery, which also resets MTU to this value.
     */
    @Override
    public void setRequestMtu(int requestMtu) {
        this.requestMtu = requestMtu;
        this.MTU = requestMtu;
    }

    @Override
    public WriteFuture<Boolean> write(UUID serviceUuId, UUID characteristicUuId, byte[] bytes, boolean reliable) {
        WriteFuture<Boolean> future = new WriteFuture<>();
        synchronized (this) {
            if (isDisconnected) {
                future.setThrowable(new RuntimeException("write failed."));
                return future;
            }

            Writer writer = new Writer(serviceUuId, characteristicUuId, bytes, future, reliable);
            // With an empty queue, the write is sent at once and, if accepted, becomes the
            // in-flight head; if refused, its future is already failed and nothing is queued.
            // Otherwise it waits in line for writeNext.
            if (writeMessagesQueue.size() == 0) {
                if (writeValue(writer)) {
                    writeMessagesQueue.addFirst(writer);
                }
            } else {
                writeMessagesQueue.add(writer);
            }
        }

        return future;
    }

    @Override
    public void read(UUID serviceUuId, UUID characteristicUuId, byte[] bytes) {

    }

    /**
     * One queued write; isReliable selects the write type in writeValue.
     */
    public static class Writer {
        private final UUID serviceUuId;
        private final UUID characteristicUuId;
        private final byte[] bytes;
        private final WriteFuture<Boolean> writeFuture;
        private final boolean isReliable;

        public Writer(UUID uuid, UUID uuid2, byte[] bytes, WriteFuture<Boolean> writeFuture, boolean isReliable) {
            serviceUuId = uuid;
            characteristicUuId = uuid2;
            this.bytes = bytes;
            this.writeFuture = writeFuture;
            this.isReliable = isReliable;
        }
    }
}
