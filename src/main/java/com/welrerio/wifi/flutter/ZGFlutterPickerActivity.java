/*
 * Flutter screen with generated plugins and one LedWifiPlugin whose listener is this activity.
 * When Dart pops with a result, the string comes back as the "content" extra with RESULT_OK and
 * the activity finishes. The initial route is only logged, and timer clicks are ignored.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrerio.wifi.flutter.plugin.control_pages.LedWifiPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class ZGFlutterPickerActivity extends FlutterActivity
        implements LedWifiPlugin.OnLedWifiPluginListener {

    private LedWifiPlugin plugin;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        super.configureFlutterEngine(flutterEngine);
    }

    @Override
    public String getInitialRoute() {
        String initialRoute = super.getInitialRoute();
        Log.d("TAG", initialRoute);
        return initialRoute;
    }

    @Override
    public void onPopToNativeWithResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("content", result);
        getActivity().setResult(RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public PlatformPlugin providePlatformPlugin(@Nullable Activity activity, @NonNull FlutterEngine flutterEngine) {
        // A new plugin is created and registered on every call, with this activity as its
        // listener.
        plugin = new LedWifiPlugin();
        plugin.setListener(this);
        flutterEngine.getPlugins().add(plugin);
        return super.providePlatformPlugin(activity, flutterEngine);
    }

    /**
     * Timer clicks reported by the plugin have no effect on this screen.
     */
    @Override
    public void onClickedTimer() {

    }
}
