/*
 * Turns adapter state-change broadcasts into BluetoothState events that subscribers receive
 * through AppBus. Two static collections are kept under the class lock: receivers, which maps each
 * context to its broadcast receiver, and busRegistered, which holds only the contexts this class
 * itself added to the bus. register must come before unregister, and calls pair up per context:
 * the second register for a context returns early. The first unregister removes both the receiver
 * and the bus subscription.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import bus.AppBus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Bluetooth on/off broadcasts, posted on the bus as BluetoothState. register also puts the
 * registering object on the bus when it is not there yet, and unregister takes off only what
 * register put on.
 */
public abstract class BluetoothStateReceive {

    public enum BluetoothState {
        TURNING_ON, TURN_ON, TURNING_OFF, TURN_OFF
    }

    private static final Map<Context, BroadcastReceiver> receivers = new HashMap<>();
    /**
     * A context that was already on the bus before register never enters this set, so unregister
     * leaves that subscription to whoever made it.
     */
    private static final Set<Object> busRegistered = new HashSet<>();

    public static synchronized void register(Context context) {
        // An early return also skips the bus step, so a repeated register cannot add the context
        // to busRegistered twice.
        if (receivers.containsKey(context)) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Any value outside the four adapter states, including ERROR when the extra is
                // missing, maps to null and is not posted.
                BluetoothState state = toState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                if (state != null) {
                    AppBus.getDefault().post(state);
                }
            }
        };
        receivers.put(context, receiver);
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The context is subscribed to the bus as well, so that it can receive the events this
        // receiver posts.
        if (!AppBus.getDefault().isRegistered(context)) {
            AppBus.getDefault().register(context);
            busRegistered.add(context);
        }
    }

    public static synchronized void unregister(Context context) {
        BroadcastReceiver receiver = receivers.remove(context);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        // remove returns true only if this class did the bus registration, so the bus unregister
        // runs at most once per register.
        if (busRegistered.remove(context)) {
            AppBus.getDefault().unregister(context);
        }
    }

    /**
     * Maps adapter constants to the enum one to one; for example, STATE_TURNING_OFF becomes
     * TURNING_OFF, and anything unlisted becomes null.
     */
    static BluetoothState toState(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_TURNING_ON:
                return BluetoothState.TURNING_ON;
            case BluetoothAdapter.STATE_ON:
                return BluetoothState.TURN_ON;
            case BluetoothAdapter.STATE_TURNING_OFF:
                return BluetoothState.TURNING_OFF;
            case BluetoothAdapter.STATE_OFF:
                return BluetoothState.TURN_OFF;
            default:
                return null;
        }
    }
}
