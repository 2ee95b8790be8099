/*
 * Runs a low-latency BLE scan with no filters and turns each result carrying the module's 29-byte
 * manufacturer block into a LEDNetWFDevice for the listener; results without that block are
 * dropped. startScan and stopScan each look up the system LE scanner afresh but use the one
 * callback object, so any later stopScan stops a scan started here. The listener field is shared
 * with the scan callback and read once per event, so setScanListener may be called before or
 * during a scan.
 */
package com.example.blelibrary.scan;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.welrerio.hagallbjarkan.utils.ConvertUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Scans for Wi-Fi modules. A module advertises a 29-byte manufacturer block (AD 0xFF):
 * [0] sta, [1..2] manufacturer (BE), [3] bleVersion, [4..9] MAC, [10..11] productId (BE),
 * [12] firmwareVer, [13] ledVersion, [16..28] rfu; its name is in AD 0x09.
 */
public class BleScanner {

    /**
     * Receives each parsed module and each scan failure; both calls come from the scan callback.
     */
    public interface ScanListener {
        void onDeviceFound(LEDNetWFDevice device);

        void onScanFailed(int errorCode);
    }

    private ScanListener listener;

    /**
     * One callback instance lives as long as this object, because Android stops a scan by the
     * callback it was started with, so stopScan must pass this same object.
     */
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Reading the field once means a concurrent setScanListener(null) cannot clear it
            // between the null check and the call.
            ScanListener l = listener;
            if (l != null && result.getScanRecord() != null) {
                LEDNetWFDevice device = parse(result);
                if (device != null) {
                    l.onDeviceFound(device);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            ScanListener l = listener;
            if (l != null) {
                l.onScanFailed(errorCode);
            }
        }
    };

    public void setScanListener(ScanListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("MissingPermission")
    public void startScan(Context context) {
        BluetoothLeScanner scanner = scanner(context);
        if (scanner == null) {
            // With no adapter or scanner, such as when Bluetooth is off, the failure is reported
            // through the callback so the listener hears it instead of getting silence.
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
    }

    @SuppressWarnings("MissingPermission")
    public void stopScan(Context context) {
        BluetoothLeScanner scanner = scanner(context);
        if (scanner != null) {
            scanner.stopScan(callback);
        }
    }

    /**
     * Returns null when the Bluetooth service or adapter is missing; getBluetoothLeScanner itself
     * also returns null while Bluetooth is off.
     */
    private static BluetoothLeScanner scanner(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null || manager.getAdapter() == null ? null : manager.getAdapter().getBluetoothLeScanner();
    }

    /**
     * Walks the advert's AD structures, each laid out as [length][type][length-1 data bytes],
     * keeping the last manufacturer block of exactly 29 data bytes and the last complete-name
     * entry. Example: bytes 03 09 41 42 give the name "AB" and move i on by 4. Returns null when
     * no such block was found.
     */
    static LEDNetWFDevice parse(ScanResult result) {
        byte[] record = result.getScanRecord().getBytes();
        byte[] block = null;
        String name = null;
        // Stops at a zero length byte, which marks the zero padding after the last structure.
        for (int i = 0; i + 1 < record.length && record[i] != 0; i += (record[i] & 0xff) + 1) {
            int len = record[i] & 0xff;
            int type = record[i + 1] & 0xff;
            // A structure starting at i ends at i+len, so that index must lie inside the record; a
            // structure cut off by the end stops the walk.
            if (i + len >= record.length) {
                break;
            }
            // len counts the type byte, so 30 means 29 data bytes; manufacturer blocks of any
            // other size are ignored.
            if (type == 0xFF && len - 1 == 29) {
                block = Arrays.copyOfRange(record, i + 2, i + 1 + len);
            } else if (type == 0x09) {
                name = new String(record, i + 2, len - 1, StandardCharsets.UTF_8);
            }
        }
        if (block == null) {
            return null;
        }
        LEDNetWFDevice device = new LEDNetWFDevice();
        device.setDeviceName(name);
        device.setSta(block[0] & 0xff);
        // Read big-endian: block bytes 12 34 give 0x1234, and productId below uses the same rule.
        // Block bytes 14 and 15 are never read.
        device.setManufacturer(((block[1] & 0xff) << 8) | (block[2] & 0xff));
        device.setBleVersion(block[3] & 0xff);
        device.setMacAddress(ConvertUtil.byte2HexStr(Arrays.copyOfRange(block, 4, 10), 6));
        device.setProductId(((block[10] & 0xff) << 8) | (block[11] & 0xff));
        device.setFirmwareVer(block[12] & 0xff);
        device.setLedVersion(block[13] & 0xff);
        device.setRfu(Arrays.copyOfRange(block, 16, 29));
        device.setDevice(result.getDevice());
        device.setScanResult(result);
        return device;
    }
}
