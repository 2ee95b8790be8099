/*
 * Callbacks for each Bluetooth LE scan result and for failures while scanning.
 */
package com.welrerio.hagallbjarkan.scan;

import android.bluetooth.le.ScanResult;

/**
 * Receives what DeviceScanner finds.
 */
public interface ScanObserver {

    void onScan(ScanResult scanResult);

    void onException(Throwable throwable);
}
