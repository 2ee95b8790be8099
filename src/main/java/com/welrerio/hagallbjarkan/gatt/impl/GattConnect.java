/*
 * Opens a Bluetooth LE GATT client to one device. Once the link is up, it discovers the device's
 * services, caches them by UUID and requests the MTU held in MTU. With auto-connect, a background
 * thread opens a new client after each lost link and parks on autoConnectLock between attempts;
 * without it, only one attempt is made. disconnect() sets isDisconnect, closes the client and
 * wakes that thread so it exits. Because isDisconnect is never cleared, connect() and the platform
 * callbacks return at once afterwards. Failures in discovery or in the MTU request tear the link
 * down and report onDisconnected to the GattCallback set through setGattCallback.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * @noinspection ALL
 */
public class GattConnect extends BluetoothGattCallback {

    private static final String TAG = GattConnect.class.getName();
    private BluetoothGatt mGatt;
    private GattCallback mGattCallback;
    /**
     * Set only by disconnect() and never reset; each entry point checks it under the instance
     * monitor so nothing runs after teardown.
     */
    private boolean isDisconnect = false;
    /**
     * Copied from connect(); tells onConnectionStateChange to close the dropped client and wake
     * the reconnect thread.
     */
    private boolean autoConnect = false;
    /**
     * Monitor the reconnect thread waits on; disconnect() and onConnectionStateChange notify it.
     */
    private final Object autoConnectLock = new Object();
    private final Map<UUID, BluetoothGattService> mGattServices = new HashMap<>();
    private int CURRENT_STATE = BluetoothGatt.STATE_DISCONNECTED;
    /**
     * Size passed to requestMtu after discovery, so setMtu must run before services are discovered
     * to change the request.
     */
    private int MTU = 256;


    /**
     * Returns true on GATT_SUCCESS; any other status closes the client, reports the disconnect and
     * returns false so the caller stops.
     */
    private boolean checkStatus(int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            disconnect();
            onDisconnect();
            return false;
        }
        return true;
    }

    private void connectGatt(Context context, BluetoothDevice device) {
        // Passes false for the platform's own auto-connect, so each call is one direct attempt and
        // retries come from the loop in connect(). Each call replaces mGatt.
        mGatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    private void onDisconnect() {
        if (this.mGattCallback != null) {
            mGattCallback.onDisconnected();
        }
    }

    public void connect(Context context, final BluetoothDevice device, boolean autoConnect) {
        synchronized (this) {
            if (isDisconnect) {
                return;
            }
            this.autoConnect = autoConnect;
            if (autoConnect) {
                new Thread(() -> {
                    // Each pass opens a new GATT client and then parks on autoConnectLock. A lost
                    // link wakes it to reconnect. disconnect() also wakes it, but sets isDisconnect
                    // first, so the loop ends after that wake-up.
                    while (!isDisconnect) {
                        synchronized (autoConnectLock) {
                            try {
                                if (isDisconnect) {
                                    return;
                                }
                                // Called while holding autoConnectLock; wait() then releases it so
                                // disconnect() and onConnectionStateChange can take the lock and
                                // notify.
                                connectGatt(context, device);
                                autoConnectLock.wait();
                            } catch (InterruptedException e) {
                                Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                            }
                        }
                    }
                    this.autoConnect = false;
                }).start();
            } else {
                connectGatt(context, device);
            }
        }
    }


    /**
     * Takes this and then autoConnectLock, the same order as onConnectionStateChange. The flag is
     * set before notifyAll so the woken thread sees it and returns. It does not report
     * onDisconnect itself; callers in this class do that after calling it.
     */
    public void disconnect() {
        synchronized (this) {
            synchronized (autoConnectLock) {
                isDisconnect = true;
                if (mGatt != null) {
                    mGatt.disconnect();
                    mGatt.close();
                }
                autoConnectLock.notifyAll();
            }
        }
    }

    @Override
    public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onConnectionStateChange(@NonNull BluetoothGatt gatt, int status, int newState) {
        synchronized (this) {
            if (isDisconnect) {
                return;
            }
            this.CURRENT_STATE = newState;
            // Only a successful connect moves on to service discovery. Any other status or state
            // is reported to the callback as a disconnect. With auto-connect, the GATT client is
            // closed and the reconnect thread is woken to open a new one.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (gatt.discoverServices()) {
                    Log.i(TAG, "discovery succeed.");
                } else {
                    disconnect();
                    onDisconnect();
                    Log.i(TAG, "discovery failed.");
                }
            } else {
                if (autoConnect) {
                    synchronized (autoConnectLock) {
                        // The dropped client is closed before the wake-up because the woken loop
                        // replaces mGatt with a new one; without auto-connect the client is left
                        // open here.
                        gatt.close();
                        autoConnectLock.notifyAll();
                    }
                }
                onDisconnect();
            }
        }
    }

    @Override
    public void onMtuChanged(@NonNull BluetoothGatt gatt, int mtu, int status) {
        synchronized (this) {
            if (isDisconnect) {
                return;
            }
        }
    }

    @Override
    public void onServicesDiscovered(@NonNull BluetoothGatt gatt, int status) {
        synchronized (this) {
            if (isDisconnect) {
                return;
            }
            if (!checkStatus(status)) {
                return;
            }
            final List<BluetoothGattService> services = gatt.getServices();
            if (services != null) {
                for (BluetoothGattService s : services) {
                    mGattServices.put(s.getUuid(), s);
                }
            }
            // The outcome arrives later in onMtuChanged; a refused request tears down at once.
            if (gatt.requestMtu(MTU)) {
                Log.i(TAG, "request mtu succeed.");
            } else {
                Log.i(TAG, "request mtu failed.");
                disconnect();
                onDisconnect();
            }
        }
    }

    public GattConnect setGattCallback(GattCallback callback) {
        this.mGattCallback = callback;
        return this;
    }

    public GattConnect setMtu(int mtu) {
        this.MTU = mtu;
        return this;
    }

    public interface GattCallback {

        void onConnected();

        void onReceive(UUID uuid, byte[] bytes);

        void onDisconnected();
    }
}
