/*
 * Mutable bean that BleScanner.parse fills from one advert, with one setter per advertised field,
 * plus the BluetoothDevice to connect to and the ScanResult it arrived in.
 */
package com.example.blelibrary.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * A Wi-Fi module found by its BLE advert: the advertised fields and the Bluetooth device.
 * bleVersion above 1 speaks the JSON request protocol.
 */
public class LEDNetWFDevice {
    private String deviceName;
    /**
     * Raw byte 0 of the manufacturer block, read unsigned as 0-255; bleVersion, firmwareVer and
     * ledVersion are read the same way.
     */
    private int sta;
    private int manufacturer;
    private int bleVersion;
    /**
     * The six MAC bytes as the hex text that ConvertUtil.byte2HexStr makes of them.
     */
    private String macAddress;
    private int productId;
    private int firmwareVer;
    private int ledVersion;
    /**
     * The 13 bytes at block offsets 16 to 28, copied out of the advert.
     */
    private byte[] rfu;
    private BluetoothDevice device;
    private ScanResult scanResult;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getSta() {
        return sta;
    }

    public void setSta(int sta) {
        this.sta = sta;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(int manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getFirmwareVer() {
        return firmwareVer;
    }

    public void setFirmwareVer(int firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public int getLedVersion() {
        return ledVersion;
    }

    public void setLedVersion(int ledVersion) {
        this.ledVersion = ledVersion;
    }

    public byte[] getRfu() {
        return rfu;
    }

    public void setRfu(byte[] rfu) {
        this.rfu = rfu;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * The scan result the device was found in (its RSSI); null when rebuilt from a stored BleWifiInfo.
     */
    public ScanResult getScanResult() {
        return scanResult;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    /**
     * The short code a person can read off the module: the last byte of its MAC address.
     */
    public int getDisplayCode() {
        // Takes the last two characters of macAddress as hex, so a value ending in "F6" gives 246.
        // macAddress must be set and must end in two hex digits, or this call throws.
        return Integer.parseInt(macAddress.substring(macAddress.length() - 2), 16);
    }
}
