/*
 * Wraps one low-latency BLE scan for a single client callback given at construction. startScan
 * starts the scan with no filters and the chosen report delay, returning false when no scanner is
 * available. Results and failures reach the callback under this object's monitor, with batches
 * replayed one by one. stopScan stops the scan and drops the callback.
 */
package com.welrerio.hagallbjarkan.utils;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.List;

public class BleScanner {

    private Context context;
    private BleScanCallback bleScanCallback;

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(0, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            synchronized (BleScanner.this) {
                if (bleScanCallback != null) {
                    bleScanCallback.onScanFailed(errorCode);
                }
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            synchronized (BleScanner.this) {
                if (bleScanCallback != null) {
                    bleScanCallback.onScanResult(result);
                }
            }
        }
    };
    private static boolean isStart;

    public BleScanner(Context context, BleScanCallback bleScanCallback) {
        this.context = context;
        this.bleScanCallback = bleScanCallback;
    }

    /**
     * A delay of 0 reports each result at once; a positive delay in milliseconds makes the
     * platform gather results and deliver them through onBatchScanResults.
     */
    public boolean startScan(int reportDelay) {
        synchronized (this) {
            BluetoothLeScanner scanner = BleComponentUtils.getScanner(context);
            if (scanner == null) {
                return false;
            }
            scanner.startScan(null, new ScanSettings.Builder()
                    .setReportDelay(reportDelay)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build(), mScanCallback);
            return true;
        }
    }

    public void stopScan() {
        synchronized (this) {
            BluetoothLeScanner scanner = BleComponentUtils.getScanner(context);
            if (scanner == null) {
                // Without a scanner the callback is kept and the scan is left as it was.
                return;
            }
            scanner.stopScan(mScanCallback);
            // Nothing here sets the callback again, so events arriving after this, even from a
            // later startScan, are dropped.
            bleScanCallback=null;
        }
    }

    public interface BleScanCallback {
        void onScanResult(ScanResult result);
        void onScanFailed(int errorCode);
    }

}
