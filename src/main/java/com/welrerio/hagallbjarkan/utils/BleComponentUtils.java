/*
 * Looks up the platform's BLE advertiser and scanner through the Bluetooth system service,
 * returning null when the service or adapter is missing. Both lookups reach the adapter through
 * getBluetoothAdapter under the class monitor.
 */
package com.welrerio.hagallbjarkan.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;

public class BleComponentUtils {

    public static BluetoothLeAdvertiser getAdvertiser(Context context) {
        synchronized (BleComponentUtils.class) {
            BluetoothAdapter adapter = getBluetoothAdapter(context);
            if (adapter != null) {
                // Entering the class monitor again from the same thread is allowed in Java and has
                // no extra effect.
                synchronized (BleComponentUtils.class) {
                    return adapter.getBluetoothLeAdvertiser();
                }
            }
        }
        return null;
    }

    public static BluetoothLeScanner getScanner(Context context) {
        synchronized (BleComponentUtils.class) {
            BluetoothAdapter adapter = getBluetoothAdapter(context);
            if (adapter != null) {
                // Can still be null, for example while Bluetooth is off; callers treat null as no
                // scanner available.
                return adapter.getBluetoothLeScanner();
            }
            return null;
        }

    }

    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return null;
        }
        return manager.getAdapter();
    }


}
