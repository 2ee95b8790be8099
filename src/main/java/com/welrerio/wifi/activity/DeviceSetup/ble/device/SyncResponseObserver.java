/*
 * Turns an asynchronous reply into a ResponseWaiter result so a polling loop can block on it:
 * onNext forwards the Response to setResult, and onError logs it and calls setError.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import reactive.ResponseObserver;
import reactive.ResponseWaiter;

import android.util.Log;

import com.example.blelibrary.protocol.standard.Response;

class SyncResponseObserver extends ResponseObserver {
    final BleWifiDeviceConnection connection;
    final ResponseWaiter waiter;

    SyncResponseObserver(BleWifiDeviceConnection connection, ResponseWaiter waiter) {
        this.connection = connection;
        this.waiter = waiter;
    }

    public void onResponse(Response response) {
        waiter.setResult(response);
    }

    @Override
    public void onError(Throwable error) {
        Log.i(BleWifiDeviceConnection.getTag(), " onError " +error.getMessage());
        this.waiter.setError(error);
    }

    @Override
    public void onNext(Object o) {
        // A non-Response item fails the cast with ClassCastException.
        onResponse((Response) o);
    }
}
