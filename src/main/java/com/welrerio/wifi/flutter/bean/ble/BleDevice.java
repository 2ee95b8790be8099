package com.welrerio.wifi.flutter.bean.ble;

import com.welrerio.hagallbjarkan.device.BaseDevice;

/**
 * A device as Flutter knows it, with what the BLE library last saw of it (null when not seen).
 */
public class BleDevice {

    private final FlutterAppData.FlutterDevice flutterDevice;
    private final BaseDevice libDevice;

    public BleDevice(FlutterAppData.FlutterDevice flutterDevice, BaseDevice libDevice) {
        this.flutterDevice = flutterDevice;
        this.libDevice = libDevice;
    }

    public FlutterAppData.FlutterDevice getFlutterDevice() {
        return flutterDevice;
    }

    public BaseDevice getLibDevice() {
        return libDevice;
    }

    public boolean haveDevice() {
        return libDevice != null;
    }

    /**
     * Kept on the Flutter device, since BleDataSource builds a new wrapper on every lookup.
     */
    public FlutterAppData.AutoConnectCacheData getAutoConnectCacheData() {
        return flutterDevice.autoConnectCacheData;
    }

    public void setAutoConnectCacheData(FlutterAppData.AutoConnectCacheData autoConnectCacheData) {
        flutterDevice.autoConnectCacheData = autoConnectCacheData;
    }
}
