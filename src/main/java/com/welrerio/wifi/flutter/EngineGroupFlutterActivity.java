/*
 * Flutter screen for a group of devices whose engine comes from an EngineBindings named
 * "mainGroup", created inside provideFlutterEngine. super.onCreate triggers that call and then
 * providePlatformPlugin, which registers plugins through PluginManager and listens to its
 * LedWifiPlugin. Only after that does onCreate resolve the intent's MAC list to known devices,
 * preset a refresh result, read the type, wiring and title, and attach the bindings. Timer clicks
 * reopen those stored values in ActivityCMDTimerList. A pop with a result from Dart finishes the
 * activity. onDestroy detaches the bindings and destroys the engine.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrerio.wifi.ActivityCMDTimerList;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.flutter.engine.EngineBindings;
import com.welrerio.wifi.flutter.engine.EngineBindingsDelegate;
import com.welrerio.wifi.flutter.plugin.control_pages.LedWifiPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.ArrayList;

public class EngineGroupFlutterActivity extends FlutterActivity
        implements EngineBindingsDelegate, LedWifiPlugin.OnLedWifiPluginListener {

    /**
     * Result code sent back with the REFRESH_DEVICES list when the launch carried a MAC list.
     */
    public static final int RESULT_CODE = 98;

    private String initRoute;

    @Nullable
    @Override
    public String getInitRoute() {
        return initRoute;
    }

    private String _Title = "";
    private int _DeviceType;
    private ArrayList<BaseDeviceInfo> _devicesList = new ArrayList<>();
    private ArrayList<String> _deviceMacList;
    /**
     * Default of 5 matches the fallback used when the WIRING_TYPE extra is absent.
     */
    private int _wiringType = 5;

    private EngineBindings controlBindings;
    private PluginManager pluginManager;

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void onClickedTimer() {
        // The MAC list is passed on as received and can be null when the launch had none.
        Intent intent = new Intent(EngineGroupFlutterActivity.this, ActivityCMDTimerList.class);
        intent.putExtra("DEVICE_TITLE", _Title);
        intent.putExtra("DEVICE_TYPE", _DeviceType);
        intent.putExtra("GROUP_DEVICE_MAC", _deviceMacList);
        intent.putExtra("WIRING_TYPE", _wiringType);
        getActivity().startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        "blev2".equals("blev2");
        // Set up before the loop below, which looks devices up through
        // ConnectionManager.getCurrent().
        ConnectionManager.createConnectionManager(null);
        initRoute = "3/main?params={}";

        Intent intent = getIntent();
        _deviceMacList = intent.getStringArrayListExtra("GROUP_DEVICE_MAC");
        // MACs with no matching device, or any MAC seen while there is no current manager, are
        // skipped, so _devicesList can be shorter than the list; the result still carries every
        // MAC received.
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
            setResult(RESULT_CODE, refreshIntent);
        }
        _DeviceType = intent.getIntExtra("DEVICE_TYPE", 0);
        _wiringType = intent.getIntExtra("WIRING_TYPE", 5);
        _Title = intent.getStringExtra("DEVICE_TITLE");

        if (TextUtils.isEmpty(initRoute)) {
            initRoute = intent.getStringExtra("initRoute");
        }

        // controlBindings only exists once super.onCreate has called provideFlutterEngine; calling
        // attach before that would hit a null field.
        controlBindings.attach();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controlBindings.detach();
        // The engine is destroyed here because this activity made it in provideFlutterEngine,
        // after detaching so the bindings stop using it first.
        controlBindings.engine.destroy();
    }

    @Override
    public void onPopToNativeWithResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("content", result);
        // Replaces the RESULT_CODE result set in onCreate, since the last setResult before finish
        // is the one delivered.
        getActivity().setResult(RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        // Each call builds a new EngineBindings and keeps only the latest, which onCreate and
        // onDestroy then use.
        controlBindings = new EngineBindings(this, this, "mainGroup");
        return controlBindings.engine;
    }

    @Override
    public PlatformPlugin providePlatformPlugin(@Nullable Activity activity, @NonNull FlutterEngine flutterEngine) {
        // One manager is reused, but initPlugin still creates and registers new plugin instances
        // on every call.
        if (pluginManager == null) {
            pluginManager = new PluginManager();
        }
        pluginManager.initPlugin(activity, flutterEngine);
        // Has to follow initPlugin, which is what creates the LedWifiPlugin returned here.
        pluginManager.getLedWifiPlugin().setListener(this);
        return super.providePlatformPlugin(activity, flutterEngine);
    }
}
