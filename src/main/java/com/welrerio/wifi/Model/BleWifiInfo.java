/*
 * Holds one BLE device's advertised identity (name, status, maker, versions, MAC, product and
 * firmware IDs, reserved bytes, Bluetooth handle) together with the Wi-Fi fields it inherits from
 * WifiInfo. The public constructor copies the identity out of a scanned LEDNetWFDevice, and
 * toLEDNetWFDevice builds a new device object from the same values. copyWifiInfo later fills the
 * inherited network fields and sets hasWifiSignal, so callers can tell which devices have been
 * matched with a router scan result. Parceling writes and reads the identity fields in one fixed
 * order.
 */
package com.welrerio.wifi.Model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.example.blelibrary.scan.LEDNetWFDevice;

import java.util.Arrays;

public class BleWifiInfo extends WifiInfo implements Parcelable {
    private String deviceName;
    private int sta;
    private int manufacturer;
    private int bleVersion;
    private String macAddress;
    private int productId;
    private int firmwareVer;
    private int ledVersion;
    private byte[] rfu;
    /**
     * Starts false, including after unparceling; only copyWifiInfo sets it to true.
     */
    private boolean hasWifiSignal = false;
    private BluetoothDevice device;

    /**
     * Copies every identity field from the scanned device; the inherited Wi-Fi fields keep the
     * WifiInfo defaults until copyWifiInfo runs.
     */
    public BleWifiInfo(LEDNetWFDevice d) {
        deviceName = d.getDeviceName();
        sta = d.getSta();
        manufacturer = d.getManufacturer();
        bleVersion = d.getBleVersion();
        macAddress = d.getMacAddress();
        productId = d.getProductId();
        firmwareVer = d.getFirmwareVer();
        ledVersion = d.getLedVersion();
        rfu= d.getRfu();
        device = d.getDevice();
    }

    public int getProductId() {
        return productId;
    }

    public boolean isHasWifiSignal() {
        return hasWifiSignal;
    }

    /**
     * Copies cipher, auth mode, RSSI, SSID and scan result through the inherited setters and marks
     * the device as having a Wi-Fi signal; wifiInfo must not be null.
     */
    public void copyWifiInfo(WifiInfo wifiInfo)
    {
        setCipher(wifiInfo.getCipher());
        setAuthMode(wifiInfo.getAuthMode());
        setRssi(wifiInfo.getRssi());
        setSsid(wifiInfo.getSsid());
        setScanResult(wifiInfo.getScanResult());
        hasWifiSignal = true;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getFirmwareVer() {
        return firmwareVer;
    }

    @Override
    public String toString() {
        return "BleWifiInfo{" +
                "deviceName='" + deviceName + '\'' +
                ", sta=" + sta +
                ", manufacturer=" + manufacturer +
                ", bleVersion=" + bleVersion +
                ", macAddress='" + macAddress + '\'' +
                ", productId=" + productId +
                ", firmwareVer=" + firmwareVer +
                ", ledVersion=" + ledVersion +
                ", rfu=" + Arrays.toString(rfu) +
                ", hasWifiSignal=" + hasWifiSignal +
                ", device=" + device +
                '}';
    }

    /**
     * Builds a fresh LEDNetWFDevice from the identity fields only; the Wi-Fi fields and
     * hasWifiSignal have no counterpart in it.
     */
    public LEDNetWFDevice toLEDNetWFDevice()
    {
        LEDNetWFDevice device = new LEDNetWFDevice();
        device.setDeviceName(deviceName);
        device.setSta(sta);
        device.setManufacturer(manufacturer);
        device.setBleVersion(bleVersion);
        device.setMacAddress(macAddress);
        device.setProductId(productId);
        device.setFirmwareVer(firmwareVer);
        device.setLedVersion(ledVersion);
        device.setRfu(rfu);
        device.setDevice(this.device);
        return device;
    }

    public int getLedVersion() {
        return ledVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes here must match the reads in the Parcel constructor field for field; a
     * new field must go at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceName);
        dest.writeInt(this.sta);
        dest.writeInt(this.manufacturer);
        dest.writeInt(this.bleVersion);
        dest.writeString(this.macAddress);
        dest.writeInt(this.productId);
        dest.writeInt(this.firmwareVer);
        dest.writeInt(this.ledVersion);
        dest.writeByteArray(this.rfu);
        dest.writeParcelable(this.device, flags);
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    /**
     * Reads in the order writeToParcel wrote; the BluetoothDevice is restored with its own class
     * loader.
     */
    protected BleWifiInfo(Parcel in) {
        this.deviceName = in.readString();
        this.sta = in.readInt();
        this.manufacturer = in.readInt();
        this.bleVersion = in.readInt();
        this.macAddress = in.readString();
        this.productId = in.readInt();
        this.firmwareVer = in.readInt();
        this.ledVersion = in.readInt();
        this.rfu = in.createByteArray();
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    public static final Parcelable.Creator<BleWifiInfo> CREATOR = new Parcelable.Creator<BleWifiInfo>() {
        @Override
        public BleWifiInfo createFromParcel(Parcel source) {
            return new BleWifiInfo(source);
        }

        @Override
        public BleWifiInfo[] newArray(int size) {
            return new BleWifiInfo[size];
        }
    };
}
