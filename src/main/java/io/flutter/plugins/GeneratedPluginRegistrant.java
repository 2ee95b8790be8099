/*
 * Attaches the app's four plug-ins to a Flutter engine in a fixed order: permission, audio player,
 * microphone, then the Matter bridge. Each add sits in its own try, so an exception from one
 * constructor or attach is logged under TAG with that plug-in's package and class. The remaining
 * plug-ins are still attached.
 */
package io.flutter.plugins;

import android.util.Log;

import com.welrerio.welrerio_audio_player.WelrerioAudioPlayerPlugin;
import com.welrerio.welrerio_microphone.WelrerioMicrophonePlugin;

import io.flutter.embedding.engine.FlutterEngine;

import matter.flutter.bridge.MatterFlutterPlugin;

import plugin.permission.PermissionPlugin;

/**
 * Adds the app's Flutter plug-in packages to an engine. A plug-in that fails to attach is logged
 * and the others are still added.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    /**
     * Only Exception is caught, so an Error thrown while one plug-in is added stops the later ones
     * from being attached.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new PermissionPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin permission, plugin.permission.PermissionPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new WelrerioAudioPlayerPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin welrerio_audio_player, com.welrerio.welrerio_audio_player.WelrerioAudioPlayerPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new WelrerioMicrophonePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin welrerio_microphone, com.welrerio.welrerio_microphone.WelrerioMicrophonePlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new MatterFlutterPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin flutter_matter, matter.flutter.bridge.MatterFlutterPlugin", e);
        }
    }
}
