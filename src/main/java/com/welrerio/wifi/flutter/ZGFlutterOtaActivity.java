/*
 * Flutter screen that hosts an OtaPlugin for the device named by the intent's "deviceId" extra and
 * finishes with RESULT_OK when the plugin reports a pop.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrerio.wifi.flutter.plugin.ota.OtaPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

public class ZGFlutterOtaActivity extends FlutterActivity implements OtaPlugin.OnOtaPluginListener {

    private OtaPlugin otaPlugin;

    @Override
    public void onPopToNativeWithResult(String result) {
        Log.d("TAG", "onPopToNativeWithResult");
        Intent intent = new Intent();
        // The result carries no data, and the result string from the plugin is not passed back.
        getActivity().setResult(RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public PlatformPlugin providePlatformPlugin(@Nullable Activity activity, @NonNull FlutterEngine flutterEngine) {
        Intent intent = getIntent();
        // A missing extra is null, which is logged and handed to OtaPlugin as is.
        String deviceId = intent.getStringExtra("deviceId");
        Log.d("TAG", "getStringExtra deviceId:" + deviceId);
        otaPlugin = new OtaPlugin(deviceId);
        otaPlugin.setListener(this);
        flutterEngine.getPlugins().add(otaPlugin);
        return super.providePlatformPlugin(activity, flutterEngine);
    }
}
