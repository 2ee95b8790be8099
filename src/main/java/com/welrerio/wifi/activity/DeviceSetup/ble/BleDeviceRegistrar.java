/*
 * Registers a device found over BLE and saves it to the device store. startScan first checks a
 * limit on stored devices. It then asks the registry's connection for the device's network type,
 * and that success triggers a network-info request. registerDevice builds a BaseDeviceInfo from
 * the reply plus the advertised BleWifiInfo, saves it and reports it through the callback. Every
 * request reaches the device through DeviceConnectionRegistry.getOrCreateConnection for the same
 * device. Either request failing ends in abort.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble;

import android.content.Context;
import android.text.TextUtils;

import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.welrerio.wifi.COMM.ble.BleControlManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleService;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionRegistry;

import app.dao.DeviceInfoHelper;

public class BleDeviceRegistrar {
    private BleWifiInfo wifiInfo;
    private Context context;
    private RegisterCallback callback;

    interface RegisterCallback{
        void onLimitReached();
        void onDeviceReady(BaseDeviceInfo bdi);
        void onAbort();
    }

    public BleDeviceRegistrar(BleWifiInfo info, Context context, RegisterCallback callback) {
        this.wifiInfo = info;
        this.context = context;
        this.callback = callback;
    }

    public void startScan(){
        // With six or more saved devices, onLimitReached is the only callback and no BLE request
        // is sent.
        if(DeviceInfoHelper.listDeviceInfos().size() >= 6){
            callback.onLimitReached();
            return;
        }

        BleService conn = DeviceConnectionRegistry.getOrCreateConnection(
                this.wifiInfo.toLEDNetWFDevice());
        // The returned SSID string is not read; a successful reply only moves the flow on to the
        // network-info request.
        conn.getNetworkType(2, response -> onSsidReceived((String) response),
                error -> onRequestError((Throwable) error));
    }

    private void onRequestError(Throwable throwable) {
        abort();
    }

    private void onSsidReceived(String s) {
        requestNetworkInfo();
    }

    private void requestNetworkInfo() {
        BleService conn = DeviceConnectionRegistry.getOrCreateConnection(
                this.wifiInfo.toLEDNetWFDevice());
        conn.getNetworkInfo(info -> registerDevice((WifiNetworkInfo) info),
                error -> onRegisterError((Throwable) error));
    }

    private void onRegisterError(Throwable throwable) {
        abort();
    }

    private void registerDevice(WifiNetworkInfo info) {
        // An existing stored record for this MAC, if any, is handed to the factory together with
        // the advertised product id.
        DeviceInfo devInfo = DeviceInfoHelper.findDeviceInfo(info.getMAC(), App.getInstance());
        BaseDeviceInfo bdi = DeviceFactory.createDevice(wifiInfo.getProductId(), devInfo);

        bdi.setMacAddress(info.getMAC());
        bdi.setLedVersion(wifiInfo.getLedVersion());
        bdi.setModuleType(info.getMID());
        bdi.setAlias("");
        bdi.getState().setMode(2);
        // Without a version string from the device, the note is the protocol type as two uppercase
        // hex digits, an underscore, then the firmware version; protocol type 10 with firmware "5"
        // gives "0A_5".
        if(TextUtils.isEmpty(info.getLver())) {
            bdi.setNote(String.format("%02X_", bdi.getProtocolType()) + wifiInfo.getFirmwareVer());
        } else {
            bdi.setNote(info.getLver());
        }
        DeviceInfoHelper.saveDeviceAsAp(bdi, context, true);

        // The callback runs after the save and before BleControlManager.forgetDevice is called for
        // the same device.
        callback.onDeviceReady(bdi);

        BleControlManager.forgetDevice(bdi);
    }

    private void abort(){
        // The caller is told first; the reset request is then sent on the registry's connection
        // for this device.
        callback.onAbort();
        BleService conn = DeviceConnectionRegistry.getOrCreateConnection(
                this.wifiInfo.toLEDNetWFDevice());
        conn.resetDevice();
    }

}
