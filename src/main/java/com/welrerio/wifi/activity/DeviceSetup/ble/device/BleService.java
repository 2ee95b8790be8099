package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import com.example.blelibrary.protocol.standard.Response;

import callback.StateCallback;

import androidx.core.util.Consumer;

/**
 * Asynchronous BLE operations. Results and failures arrive through the consumers, not as return
 * values.
 */
public interface BleService {
    void close();
    void configureCloud(String json, String str1, int retries, Consumer onSuccess,
                        Consumer onError);
    void configureWifi(String ssid, String password, int wa,
                       Consumer onSuccess, Consumer onError);
    void connect();
    void disconnect(Consumer onDisconnect);
    /**
     * The only method that returns a reply directly; BleOldServiceImpl always returns null.
     */
    Response parseResponse(byte[] bytes);
    void getDeviceInfo(Consumer onSuccess, Consumer onError);
    void getNetworkInfo(Consumer onSuccess, Consumer onError);
    void getNetworkType(int retries, Consumer onSuccess,
                        Consumer onError);
    void getRouterWifiList(Consumer onSuccess, Consumer onError);
    void resetDevice();
    void sendControl(byte[] ctrlBytes, Consumer onSuccess, Consumer onError);
    void setListener(StateCallback callback);
    void writeControl(byte[] cmd);
}
