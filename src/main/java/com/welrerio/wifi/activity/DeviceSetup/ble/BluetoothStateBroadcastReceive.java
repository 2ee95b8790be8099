/*
 * Keeps a map from each Context to the BroadcastReceiver that was registered for it, so every
 * register has a matching unregister. register first calls unregister for the same context, which
 * replaces any earlier receiver rather than stacking a second one on top. Only the settled on and
 * off states reach the listener. The map holds each context until unregister is called for it.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Bluetooth on/off broadcasts handed to one listener per context.
 */
public abstract class BluetoothStateBroadcastReceive {

    public interface StateListener {
        void onEnabled();

        void onDisabled();
    }

    private static final Map<Context, BroadcastReceiver> receivers = new HashMap<>();

    public static synchronized void register(Context context, StateListener listener) {
        // Dropping the old receiver first means a second call with a new listener leaves only the
        // new listener active.
        unregister(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Transitional states and a missing extra (read as ERROR) match neither branch, so
                // the listener never hears about them.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    listener.onEnabled();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    listener.onDisabled();
                }
            }
        };
        receivers.put(context, receiver);
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Calling this for a context that was never registered finds nothing in the map and does
     * nothing.
     */
    public static synchronized void unregister(Context context) {
        BroadcastReceiver receiver = receivers.remove(context);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }
}
