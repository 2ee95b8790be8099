/*
 * A lazily created singleton whose state is guarded by its own lock. Two flags, controlScan and
 * newDeviceScan, share one BleScanner: updateScanner starts it when either flag turns on and stops
 * it when both are off. Every hit goes to onFound, which checks it against both modes. The control
 * mode is stopped by a delayed Runnable on the main handler.
 */
package scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import androidx.core.util.Consumer;

import com.example.blelibrary.scan.BleScanner;
import com.example.blelibrary.scan.LEDNetWFDevice;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.Model.WifiInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.core.EventBusFacade;
import app.dao.DeviceInfoHelper;

/**
 * The app's one BLE scan manager, over the library's BleScanner. The control scan reports the
 * saved devices (ids in the filter) to the found listener and stops after the given seconds; the
 * new-device scan collects modules not saved yet and posts a CountEvent whenever that list grows.
 */
public class DeviceManager {
    private static DeviceManager instance;

    /**
     * The application context, so the singleton does not keep an Activity alive.
     */
    private final Context context = App.getInstance();
    private BleScanner scanner;
    private Consumer<LEDNetWFDevice> foundListener;
    /**
     * Entries are compared to device MAC strings with contains, so they must be MAC addresses in
     * the same format the scanner reports.
     */
    private List controlIds = new ArrayList();
    private boolean controlScan;
    private boolean newDeviceScan;
    /**
     * Keyed by MAC so each module is listed once, and kept in the order modules were found.
     */
    private final LinkedHashMap<String, BleWifiInfo> newDevices = new LinkedHashMap<>();
    /**
     * A single Runnable instance, so removeCallbacks can cancel the previously scheduled stop.
     */
    private final Runnable controlTimeout = this::stopControlScan;

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public void setOnDeviceFoundListener(Consumer<LEDNetWFDevice> listener) {
        this.foundListener = listener;
    }

    public void setControlScanListener(Consumer<LEDNetWFDevice> listener) {
        setOnDeviceFoundListener(listener);
    }

    public void setScanFilter(int seconds, List ids) {
        // The seconds argument is not used here; the time limit is set by startScan(int). Null
        // becomes an empty list, which means no device matches.
        this.controlIds = ids == null ? new ArrayList() : ids;
    }

    /**
     * Control scan for the filtered ids, stopped after the given seconds.
     */
    public synchronized void startScan(int seconds) {
        controlScan = true;
        // Restarting resets the timer: startScan(10) called 5 s after an earlier startScan(10)
        // stops the scan 10 s after the second call, not the first.
        App.getMainHandler().removeCallbacks(controlTimeout);
        App.getMainHandler().postDelayed(controlTimeout, seconds * 1000L);
        updateScanner();
    }

    public void startControlScan(int seconds, List ids) {
        setScanFilter(seconds, ids);
        startScan(seconds);
    }

    public synchronized void stopControlScan() {
        App.getMainHandler().removeCallbacks(controlTimeout);
        controlScan = false;
        updateScanner();
    }

    /**
     * New-device scan; runs until stopped. The list starts empty on each start.
     */
    public synchronized void startScan() {
        // Clearing the list on start means the posted counts begin again from 1.
        newDevices.clear();
        newDeviceScan = true;
        updateScanner();
    }

    public void startNewDeviceScan() {
        startScan();
    }

    public synchronized void stopNewDeviceScan() {
        newDeviceScan = false;
        updateScanner();
    }

    public synchronized void stopScan() {
        App.getMainHandler().removeCallbacks(controlTimeout);
        controlScan = false;
        newDeviceScan = false;
        updateScanner();
    }

    public synchronized void release() {
        // Clears the listener as well, so later control scans report nothing until a new listener
        // is set.
        stopScan();
        foundListener = null;
        newDevices.clear();
    }

    public boolean isReady() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // True only when a Bluetooth adapter exists and is switched on.
        return adapter != null && adapter.isEnabled();
    }

    public synchronized ArrayList<WifiInfo> getNewDevices() {
        // Returns a copy in discovery order, so the caller can change it without affecting the
        // manager.
        return new ArrayList<>(newDevices.values());
    }

    public ArrayList<WifiInfo> getDevices() {
        return getNewDevices();
    }

    private void updateScanner() {
        boolean scanning = controlScan || newDeviceScan;
        // The listener is attached before startScan so that no early hit is missed. A scanner that
        // is already running is left as it is when the second mode turns on.
        if (scanning && scanner == null) {
            scanner = new BleScanner();
            scanner.setScanListener(new BleScanner.ScanListener() {
                @Override
                public void onDeviceFound(LEDNetWFDevice device) {
                    onFound(device);
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            });
            scanner.startScan(context);
        } else if (!scanning && scanner != null) {
            scanner.stopScan(context);
            // Dropping the reference means the next start creates a new scanner.
            scanner = null;
        }
    }

    private void onFound(LEDNetWFDevice device) {
        String mac = device.getMacAddress();
        Consumer<LEDNetWFDevice> listener;
        int count = -1;
        // The decisions are made under the lock, but the listener and the event post run after it
        // is released, so outside code never runs while the monitor is held.
        synchronized (this) {
            listener = controlScan && controlIds.contains(mac) ? foundListener : null;
            // A module counts as new only if it is not already in the list and DeviceInfoHelper
            // has no saved record for its MAC address.
            if (newDeviceScan && !newDevices.containsKey(mac) && DeviceInfoHelper.findDeviceInfo(mac, context) == null) {
                newDevices.put(mac, new BleWifiInfo(device));
                // The count is the list size after the insert, so finding a third module posts 3.
                // It stays at -1 when nothing was added.
                count = newDevices.size();
            }
        }
        if (listener != null) {
            listener.accept(device);
        }
        if (count >= 0) {
            EventBusFacade.postEvent(new EventBusFacade.CountEvent(count));
        }
    }
}
