/*
 * Flutter screen for one or more devices named by MAC in the launching intent, using the default
 * engine plus generated plugins and a PluginManager set. onCreate prepares the connection manager,
 * resolves the MACs to known devices, presets a refresh result, and stores type, wiring type and
 * title for the timer screen. The LedWifiPlugin reports back here: a timer click opens
 * ActivityCMDTimerList, and a pop from Dart finishes with the returned string. onDestroy closes
 * the current connection manager.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrerio.wifi.ActivityCMDTimerList;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.flutter.plugin.control_pages.LedWifiPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;

public class ZGFlutterActivity extends FlutterActivity
        implements LedWifiPlugin.OnLedWifiPluginListener {

    /**
     * Result code paired with the REFRESH_DEVICES list of MACs.
     */
    public static final int RESULT_CODE = 98;

    private String _Title = "";
    private int _DeviceType;
    private ArrayList<BaseDeviceInfo> _devicesList = new ArrayList<>();
    private ArrayList<String> _deviceMacList;
    /**
     * Default of 5 matches the fallback used when the WIRING_TYPE extra is absent.
     */
    private int _wiringType = 5;

    private PluginManager pluginManager;

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        super.configureFlutterEngine(flutterEngine);

    }

    @Override
    public void onClickedTimer() {
        Intent intent = new Intent(ZGFlutterActivity.this, ActivityCMDTimerList.class);
        intent.putExtra("DEVICE_TITLE", _Title);
        intent.putExtra("DEVICE_TYPE", _DeviceType);
        intent.putExtra("GROUP_DEVICE_MAC", _deviceMacList);
        intent.putExtra("WIRING_TYPE", _wiringType);
        // Carries the stored MAC list, which is null when the launch had none.
        getActivity().startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        "blev2".equals("blev2");
        // Must come before the lookups below and before onDestroy, which both use
        // ConnectionManager.getCurrent().
        ConnectionManager.createConnectionManager(null);

        Intent intent = getIntent();
        _deviceMacList = intent.getStringArrayListExtra("GROUP_DEVICE_MAC");
        // MACs with no match, or any MAC seen while there is no current manager, are skipped; the
        // result still lists every MAC received.
        if (_deviceMacList != null) {
            for (String mac : _deviceMacList) {
                if (ConnectionManager.getCurrent() != null) {
                    BaseDeviceInfo info = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac);
                    if (info != null) {
                        _devicesList.add(info);
                    }
                }
            }
            Intent refreshIntent = new Intent();
            refreshIntent.putExtra("REFRESH_DEVICES", _deviceMacList);
            // Set as soon as the list is present, so leaving the screen by back still returns the
            // MACs to refresh.
            setResult(RESULT_CODE, refreshIntent);
        }
        _DeviceType = intent.getIntExtra("DEVICE_TYPE", 0);
        _wiringType = intent.getIntExtra("WIRING_TYPE", 5);
        _Title = intent.getStringExtra("DEVICE_TITLE");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        "blev2".equals("blev2");
        ConnectionManager.getCurrent().Close();
    }

    @Override
    public void onPopToNativeWithResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("content", result);
        // Overrides the refresh result from onCreate, since the last setResult before finish is
        // the one delivered.
        getActivity().setResult(RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public PlatformPlugin providePlatformPlugin(@Nullable Activity activity, @NonNull FlutterEngine flutterEngine) {
        if (pluginManager == null) {
            pluginManager = new PluginManager();
        }
        pluginManager.initPlugin(activity, flutterEngine);
        // initPlugin has just created this plugin, so the listener can only be set after it.
        pluginManager.getLedWifiPlugin().setListener(this);
        return super.providePlatformPlugin(activity, flutterEngine);
    }

}
