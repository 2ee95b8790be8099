/*
 * Contract for the BLE operations the setup flow runs on one device: connection lifecycle, wifi
 * and cloud configuration, status queries, raw control frames and a connection-state callback.
 * Apart from parseResponse, results arrive asynchronously through success and error consumers
 * rather than as return values. BleOldServiceImpl, one implementation, needs connect to be called
 * before any request.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.example.blelibrary.protocol.WifiState;
import com.example.blelibrary.protocol.standard.Response;

import callback.StateCallback;

import androidx.core.util.Consumer;

import java.util.HashMap;
import java.util.List;

public interface BleService {
    void close();
    void configureCloud(String json, String uuid, int retries, Consumer<String> onSuccess,
                        Consumer<Throwable> onError);
    void configureWifi(String ssid, String password, int wa,
                       Consumer<WifiState> onSuccess, Consumer<Throwable> onError);
    void connect();
    void disconnect(Consumer<Throwable> onDisconnect);
    Response parseResponse(byte[] bytes);
    void getDeviceInfo(Consumer<HashMap> onSuccess, Consumer<Throwable> onError);
    void getNetworkInfo(Consumer<WifiNetworkInfo> onSuccess, Consumer<Throwable> onError);
    void getNetworkType(int retries, Consumer<String> onSuccess,
                        Consumer<Throwable> onError);
    void getRouterWifiList(Consumer<List> onSuccess, Consumer<Throwable> onError);
    void resetDevice();
    void sendControl(byte[] ctrlBytes, Consumer<byte[]> onSuccess, Consumer<Throwable> onError);
    /**
     * In BleOldServiceImpl the callback gets true when the link is ready and false on disconnect,
     * and returning true unregisters it.
     */
    void setListener(StateCallback<Boolean, Boolean> callback);
    void writeControl(byte[] cmd);
}
