/*
 * Flutter-facing plugin that connects and disconnects BLE devices through BleDataSource's worker
 * and stores per-device auto-connect data. connect allows one attempt at a time, tracked by
 * currentConnectingInfo, which getCurrentConnectingInfo reports to Flutter. Worker results are
 * posted to the main thread through handler before replying. The activity binding is kept only so
 * cancelConnect can relaunch the Flutter activity with a marker extra.
 */
package com.welrerio.wifi.flutter.plugin.ble_app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;

import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.wifi.flutter.WelrerioBleFlutterActivity;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.flutter.bean.ble.BleDevice;
import com.welrerio.wifi.flutter.bean.ble.FlutterAppData;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.AutoConnectMessages;

import callback.StateCallback;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class AutoConnectPlugin implements FlutterPlugin, AutoConnectMessages.AutoConnectPlugin, ActivityAware {

    /**
     * An asynchronous main-thread handler; detaching from the engine clears its pending posts.
     */
    private final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());

    /**
     * Non-null only while a connect attempt is in flight; the worker callback or a thrown
     * exception clears it.
     */
    private ConnectingInfo currentConnectingInfo;

    private ActivityPluginBinding activityPluginBinding;


    @Override
    public void connect(AutoConnectMessages.ConnectParams params, AutoConnectMessages.Result<AutoConnectMessages.ConnectResult> callback) {
        AutoConnectMessages.ConnectResult connectResult = new AutoConnectMessages.ConnectResult();
        BleDataSource dataSource = BleDataSource.getInstance();
        BleDevice bleDevice = dataSource.getBleDevice(params.getMac());

        // Shared reply path. Any exception thrown while replying is printed and not propagated to
        // the caller or the worker.
        StateCallback<Boolean, Void> callResult = (success) -> {
            try {
                connectResult.setSuccess(success);
                callback.success(connectResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        };

        // A second connect while one is pending fails at once with false rather than being queued;
        // an unknown MAC or a missing library device fails the same way.
        if (currentConnectingInfo != null || bleDevice == null || bleDevice.getLibDevice() == null) {
            callResult.apply(false);
            return;
        }

        // An already connected device succeeds without calling the worker, and the in-flight
        // marker is never set.
        if (bleDevice.getLibDevice().isStatus() == Status.CONNECTED) {
            callResult.apply(true);
            return;
        }

        try {
            currentConnectingInfo = new ConnectingInfo();
            currentConnectingInfo.mac = params.getMac();
            dataSource.getBleWorker().connectDevice((ZGHBDevice) bleDevice.getLibDevice(), new StateCallback<Boolean, Void>() {
                @Override
                public Void apply(Boolean connResult) {
                    // Cleared before the reply is posted, so the next connect is not rejected by
                    // the in-flight check.
                    currentConnectingInfo = null;
                    handler.post(() -> callResult.apply(connResult));
                    return null;
                }
            });
        } catch (Exception e) {
            // A synchronous failure inside connectDevice also clears the marker and reports false,
            // still through the handler.
            e.printStackTrace();
            currentConnectingInfo = null;
            handler.post(() -> callResult.apply(false));
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void disconnect(@NonNull AutoConnectMessages.ConnectParams params) {
        BleDataSource dataSource = BleDataSource.getInstance();
        dataSource.getBleWorker().disconnectBleDevice(params.getMac());
    }

    @Override
    public void getCurrentConnectingInfo(AutoConnectMessages.Result<AutoConnectMessages.ConnectInfo> result) {
        AutoConnectMessages.ConnectInfo connectInfo = new AutoConnectMessages.ConnectInfo();
        connectInfo.setMac(currentConnectingInfo == null ? null : currentConnectingInfo.mac);
        result.success(connectInfo);
    }

    @Override
    public void setAutoConnectCacheData(AutoConnectMessages.AutoConnectCacheData messageData) {
        BleDataSource dataSource = BleDataSource.getInstance();
        BleDevice bleDevice = dataSource.getBleDevice(messageData.getId());
        if (bleDevice != null) {
            // The version's string form is parsed as an int, so a non-numeric value throws
            // NumberFormatException. Ids with no known device are ignored.
            bleDevice.setAutoConnectCacheData(new FlutterAppData.AutoConnectCacheData(
                    Integer.parseInt(messageData.getVersion().toString()), messageData.getStateHex()));
        }
    }

    @Override
    public void setIsBackgroundConnecting(AutoConnectMessages.SetIsBackgroundConnectingParams isBackgroundConnecting) {
        BleDataSource dataSource = BleDataSource.getInstance();
        dataSource.setBackgroundConnecting(isBackgroundConnecting.getIsConnecting());
    }


    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activityPluginBinding = binding;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activityPluginBinding = binding;
    }

    @Override
    public void onDetachedFromActivity() {
        this.activityPluginBinding = null;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        AutoConnectMessages.AutoConnectPlugin.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Drops replies that are still queued, so none are delivered after detach.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void cancelConnect() {
        // Needs an attached activity, because activityPluginBinding is null after
        // onDetachedFromActivity.
        Intent intent = new Intent(activityPluginBinding.getActivity(), WelrerioBleFlutterActivity.class);
        intent.putExtra("AutoConnectPluginResult", "cancelConnect");
        activityPluginBinding.getActivity().startActivity(intent);
    }


    /**
     * Holds the MAC of the attempt in flight, for getCurrentConnectingInfo.
     */
    static class ConnectingInfo {
        String mac;
    }


}
