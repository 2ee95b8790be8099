/*
 * Creates one set of Flutter plugins, registers them on a given engine, and keeps references to
 * the plugins a host activity needs afterwards. initPlugin must be called before the getters,
 * which otherwise return null. Audio and microphone plugins are also hooked to the activity's
 * lifecycle when it exposes one. Both Flutter activities that use it call initPlugin from
 * providePlatformPlugin and then set themselves as the LedWifiPlugin's listener.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.wifi.flutter.plugin.FlutterNewControlPlugin;
import com.welrerio.wifi.flutter.plugin.ble_app.FlutterBleAppConfigPlugin;
import com.welrerio.wifi.flutter.plugin.ble_app.FlutterDeviceProvisionPlugin;
import com.welrerio.wifi.flutter.plugin.ble_app.FlutterOTAPlugin;
import com.welrerio.wifi.flutter.plugin.business.BusinessPlugin;
import com.welrerio.wifi.flutter.plugin.control_pages.FlutterAudioPlayer;
import com.welrerio.wifi.flutter.plugin.control_pages.FlutterMicPlugin;
import com.welrerio.wifi.flutter.plugin.control_pages.LedWifiPlugin;
import com.welrerio.wifi.flutter.plugin.feedback.FeedbackPlugin;
import com.welrerio.wifi.flutter.plugin.send_command.FlutterBleControl;

import io.flutter.embedding.engine.FlutterEngine;

public class PluginManager {

    private FlutterDeviceProvisionPlugin deviceProvisionPlugin;
    private FlutterAudioPlayer flutterAudioPlayer;
    private FlutterMicPlugin flutterMicPlugin;
    /**
     * Holds the LedWifiPlugin handed out by getLedWifiPlugin.
     */
    private LedWifiPlugin plugin;
    private FlutterNewControlPlugin flutterNewControlPlugin;
    private FlutterBleControl flutterBleControl;

    public FlutterAudioPlayer getFlutterAudioPlayer() {
        return flutterAudioPlayer;
    }

    public FlutterBleControl getFlutterBleControl() {
        return flutterBleControl;
    }

    public FlutterMicPlugin getFlutterMicPlugin() {
        return flutterMicPlugin;
    }

    public LedWifiPlugin getLedWifiPlugin() {
        return plugin;
    }

    /**
     * Every call creates fresh instances and overwrites the stored references, so the getters
     * return the plugins from the latest call.
     */
    void initPlugin(Activity activity, FlutterEngine flutterEngine) {
        plugin = new LedWifiPlugin();
        flutterEngine.getPlugins().add(plugin);

        flutterAudioPlayer = new FlutterAudioPlayer();
        flutterEngine.getPlugins().add(flutterAudioPlayer);

        flutterMicPlugin = new FlutterMicPlugin();
        flutterEngine.getPlugins().add(flutterMicPlugin);

        // The first test compares two equal literals and is therefore true, so the BLE control and
        // OTA plugins are the ones registered and getFlutterBleControl is non-null after this
        // call.
        if ("blev2".equals("blev2") || "vendorblev2".equals("vendorblev2") || "vendorblev2".equals("partnerbrand")) {
            flutterBleControl = new FlutterBleControl();
            flutterEngine.getPlugins().add(flutterBleControl);
            flutterEngine.getPlugins().add(new FlutterOTAPlugin());
        } else {
            flutterNewControlPlugin = new FlutterNewControlPlugin();
            flutterEngine.getPlugins().add(flutterNewControlPlugin);
        }

        deviceProvisionPlugin = new FlutterDeviceProvisionPlugin();
        flutterEngine.getPlugins().add(deviceProvisionPlugin);

        flutterEngine.getPlugins().add(new FlutterBleAppConfigPlugin());
        flutterEngine.getPlugins().add(new FeedbackPlugin());
        flutterEngine.getPlugins().add(new BusinessPlugin());

        // FlutterActivity is a LifecycleOwner, so both callers take this branch; a null activity
        // fails instanceof and the plugins get no lifecycle events.
        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            lifecycle.addObserver(flutterAudioPlayer);
            lifecycle.addObserver(flutterMicPlugin);
        }

    }
}
