/*
 * Runs a continuous low-latency BLE scan and passes each result to a set of observers. boot starts
 * the platform scan with no filters and immediate reporting, feeding one shared callback; batched
 * results are replayed one at a time through the single-result path. shutdown sets a flag and
 * stops the scan. Registration and delivery share this object's monitor, so observers run while it
 * is held.
 */
package com.welrerio.hagallbjarkan.scan;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.welrerio.hagallbjarkan.utils.BleComponentUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceScanner {

    private static final String TAG = DeviceScanner.class.getName();

    /**
     * Once true, the callback ignores every result and failure for the rest of this instance's
     * life, since nothing here sets it back.
     */
    private boolean shutdown = false;
    private final Set<ScanObserver> observers = new HashSet<>();
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                // Type 0 is passed only because the single-result handler does not read it.
                onScanResult(0, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            synchronized (DeviceScanner.this) {
                if (shutdown) {
                    return;
                }
                Log.e(TAG, "errorCode : " + errorCode);
                for (ScanObserver observer : observers) {
                    // Each observer gets its own exception, whose message is the numeric error
                    // code.
                    observer.onException(new RuntimeException(String.valueOf(errorCode)));
                }
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            synchronized (DeviceScanner.this) {
                if (shutdown) {
                    return;
                }
                ScanRecord record = result.getScanRecord();
                // Results without a parsed advertisement record are not passed on.
                if (record == null) {
                    return;
                }
                for (ScanObserver observer : observers) {
                    observer.onScan(result);
                }
            }
        }
    };

    public void addEvent(ScanObserver eventCallback) {
        synchronized (this) {
            observers.add(eventCallback);
        }
    }

    public void boot(Context context) {
        synchronized (this) {
            BluetoothLeScanner scanner = BleComponentUtils.getScanner(context);
            if (scanner == null) {
                return;
            }
            // A null filter list reports every advertising device, and a report delay of 0
            // delivers results one by one instead of in batches.
            scanner.startScan(null, new ScanSettings.Builder()
                            .setReportDelay(0)
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build(), mScanCallback);
        }
    }

    public void removeEvent(ScanObserver eventCallback) {
        synchronized (this) {
            observers.remove(eventCallback);
        }
    }

    public void shutdown(Context context) {
        synchronized (this) {
            shutdown = true;
            BluetoothLeScanner scanner = BleComponentUtils.getScanner(context);
            if (scanner == null) {
                return;
            }
            scanner.stopScan(mScanCallback);
        }
    }
}
