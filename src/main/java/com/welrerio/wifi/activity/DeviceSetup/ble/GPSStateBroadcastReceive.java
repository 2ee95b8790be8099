/*
 * Tells whether location is on, counting it as on when either the GPS or the network provider is
 * enabled, and provides a receiver that re-checks this on each PROVIDERS_CHANGED broadcast. Static
 * helpers add or remove an object on AppBus only when its registration state calls for it, and
 * open the system location settings.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble;

import bus.AppBus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public abstract class GPSStateBroadcastReceive {

    public enum State {
        OPEN, CLOSE
    }

    public static State getGpsState(Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService("location");
        boolean gpsEnabled = locationManager.isProviderEnabled("gps");
        boolean networkEnabled = locationManager.isProviderEnabled("network");
        // Only both providers off gives CLOSE; GPS off with the network provider on still counts
        // as OPEN.
        if (!gpsEnabled && !networkEnabled) {
            return State.CLOSE;
        }
        return State.OPEN;
    }

    public abstract static class Receiver extends BroadcastReceiver {
        public abstract void onGpsStateChanged(State state);

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                onGpsStateChanged(GPSStateBroadcastReceive.getGpsState(context));
            }
        }
    }

    /**
     * Registers only an object not yet on the bus (BluetoothStateReceive may have registered it).
     */
    public static void registerBus(Object subscriber) {
        if (!AppBus.getDefault().isRegistered(subscriber)) {
            AppBus.getDefault().register(subscriber);
        }
    }

    /**
     * Checking first makes unregistering an object that is not registered do nothing.
     */
    public static void unregisterBus(Object subscriber) {
        if (AppBus.getDefault().isRegistered(subscriber)) {
            AppBus.getDefault().unregister(subscriber);
        }
    }

    public static void openLocationSettings(Context context) {
        context.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }
}
