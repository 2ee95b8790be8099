/*
 * Turns the connection callbacks into one blocking yes-or-no answer: onConnected stores true and
 * onClose stores false in one shared ResultFuture, and syncConnect waits on it. The other two
 * callbacks only log, so a plain disconnect does not end the wait.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import android.util.Log;

import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.utils.ResultFuture;

/**
 * A ConnectCallback to wait on: syncConnect() is true once connected, false when the attempts
 * ran out or 15 s passed.
 */
public class ConnectionFuture implements ConnectCallback {

    private static final String TAG = ConnectionFuture.class.getName();
    /**
     * Both outcomes feed this one future.
     */
    private final ResultFuture<Boolean> future = new ResultFuture<>();

    @Override
    public void onConnecting() {
        Log.i(TAG, "onConnecting");
    }

    @Override
    public void onConnected() {
        future.setValue(true);
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "onDisconnected");
    }

    @Override
    public void onClose() {
        future.setValue(false);
    }

    /**
     * Blocks the calling thread for up to 15000 ms; a time-out, or any other throwable from
     * getValue, is logged and returned as false.
     */
    public boolean syncConnect() {
        try {
            return future.getValue(15 * 1000);
        } catch (Throwable throwable) {
            Log.i(TAG, "syncConnect " + throwable.getMessage());
            return false;
        }
    }
}
