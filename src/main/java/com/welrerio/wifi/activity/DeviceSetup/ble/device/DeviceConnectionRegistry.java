/*
 * Keeps one BleService per MAC address, split by BLE version. Version above 1 maps to a
 * BleWifiDeviceConnection in bleConnections, and 1 or below maps to a BleOldServiceImpl in
 * oldConnections. Every method locks the class, so lookup-and-create and remove-and-close each
 * happen as one step. Removing an entry closes it.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import android.util.Log;

import com.example.blelibrary.scan.LEDNetWFDevice;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DeviceConnectionRegistry {
    private static final String TAG = "com.welrerio.wifi.activity.DeviceSetup.ble.device.k";
    /**
     * MAC address String to BleService, held in raw-typed maps.
     */
    private static final Map bleConnections = new ConcurrentHashMap();

    private static final Map oldConnections = new ConcurrentHashMap();

    public DeviceConnectionRegistry() {
    }

    /**
     * Closes every connection in both maps but keeps the entries, so getOrCreateConnection later
     * returns the same objects. For BleWifiDeviceConnection, close() cleared the link, so a later
     * connect() builds a new one.
     */
    public static void closeAll() {
        synchronized (DeviceConnectionRegistry.class) {
            Iterator iterator = bleConnections.entrySet().iterator();

            Entry e;
            while (iterator.hasNext()) {
                e = (Entry) iterator.next();
                ((BleService) e.getValue()).close();
                Log.e(TAG, "disconnect " + (String) e.getKey());
            }

            iterator = oldConnections.entrySet().iterator();

            while (iterator.hasNext()) {
                e = (Entry) iterator.next();
                ((BleService) e.getValue()).close();
                Log.e(TAG, "disconnect " + (String) e.getKey());
            }

        }
    }


    public static void closeDevice(LEDNetWFDevice device) {
        removeConnection(device.getMacAddress(), device.getBleVersion());
    }

    /**
     * The version must match the one used at creation. Example: a version 2 device removed with
     * version 1 is looked up in oldConnections, found missing, and left open.
     */
    public static void removeConnection(String mac, int version) {
        Map map;
        BleService conn;
        synchronized (DeviceConnectionRegistry.class) {
            if (version > 1) {
                map = bleConnections;
                conn = (BleService) map.get(mac);
                map.remove(mac);
            } else {
                map = oldConnections;
                conn = (BleService) map.get(mac);
                map.remove(mac);
            }

            if (conn != null) {
                conn.close();
            }

        }
    }

    /**
     * Two calls with the same MAC and version, for example version 2, return the same instance.
     * Creation happens only when none is stored yet.
     */
    public static BleService getOrCreateConnection(LEDNetWFDevice d) {
        BleService k;
        synchronized (DeviceConnectionRegistry.class) {
            // devices with a version above 1 use the new protocol, the rest the old service
            if (d.getBleVersion() > 1) {
                Map connections = bleConnections;
                k = (BleService) connections.get(d.getMacAddress());
                if (k == null) {
                    k = new BleWifiDeviceConnection(d);
                    connections.put(d.getMacAddress(), k);
                }
            } else {
                Map connections = oldConnections;
                k = (BleService) connections.get(d.getMacAddress());
                if (k == null) {
                    k = new BleOldServiceImpl(d);
                    connections.put(d.getMacAddress(), k);
                }
            }
        }

        return k;
    }

    /**
     * Returns null when no connection was created for that MAC in the chosen map; it never creates
     * one.
     */
    public static BleService getConnection(String mac, int version) {
        synchronized (DeviceConnectionRegistry.class) {
            return version > 1 ? (BleService) bleConnections.get(mac) : (BleService) oldConnections.get(mac);
        }
    }
}
