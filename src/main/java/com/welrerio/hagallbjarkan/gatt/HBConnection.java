/*
 * Defines a GATT link: connect with retry settings, register callbacks for link state and incoming
 * values, then write or read characteristics addressed by service UUID and characteristic UUID.
 * Each write returns a WriteFuture that later holds its Boolean outcome.
 */
package com.welrerio.hagallbjarkan.gatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welrerio.hagallbjarkan.gatt.impl.WriteFuture;

import java.util.UUID;

/**
 * One GATT client link to a device.
 */
public interface HBConnection {

    void addReceiveCallback(ReceiveCallback receiveCallback);

    /**
     * attemptConnect is the number of tries, -1 for no limit.
     */
    void connect(Context context, boolean autoReconnect, int attemptConnect, BluetoothDevice device);

    void disconnect();

    int getMtu();

    boolean isConnected();

    void removeCallback(ReceiveCallback receiveCallback);

    void setConnectCallback(ConnectCallback connectCallback);

    void setEnableNotifyCharacteristic(UUID serviceUuId, UUID characteristicUuId);

    void setMtu(int mtu);

    void setReceiveCallback(ReceiveCallback receiveCallback);

    void setRequestMtu(int requestMtu);

    WriteFuture<Boolean> write(UUID serviceUuId, UUID characteristicUuId, byte[] bytes, boolean reliable);

    void read(UUID serviceUuId, UUID characteristicUuId, byte[] bytes);
}
