package com.welrerio.wifi.flutter.plugin.ble_app;

import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.flutter.bean.ble.FlutterAppData;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.BleAppConfigMessages;

import json.JsonUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Hands Dart's device and group list to the BLE worker and starts or stops device control. The
 * worker is set up when the plugin joins an engine; it is shared by the whole app, so leaving an
 * engine does not destroy it.
 */
public class FlutterBleAppConfigPlugin implements FlutterPlugin, BleAppConfigMessages.BleAppConfigPlugin {

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        BleDataSource.getInstance().getBleWorker().initWorker(binding.getApplicationContext());
        BleAppConfigMessages.BleAppConfigPlugin.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        BleAppConfigMessages.BleAppConfigPlugin.setup(binding.getBinaryMessenger(), null);
    }

    @Override
    public void refreshAppData(BleAppConfigMessages.RefreshAppDataParams params) {
        FlutterAppData data = JsonUtil.getInstance().fromJson(params.getAppDataJson(), FlutterAppData.class);
        BleDataSource.getInstance().refreshFlutterData(data);
    }

    @Override
    public void startControlHandle() {
        BleDataSource.getInstance().getBleWorker().startControlHandle();
    }

    @Override
    public void stopControlHandle(BleAppConfigMessages.StopHandlerParams params) {
        BleDataSource.getInstance().getBleWorker().stopControlHandle(params);
    }
}
