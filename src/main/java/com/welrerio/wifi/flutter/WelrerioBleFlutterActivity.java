/*
 * Flutter screen on an engine owned by an EngineBindings object, built on ZGFlutterActivity's
 * device handling and plugin set. onCreate creates the bindings before the parent chain starts
 * Flutter, since that start asks provideFlutterEngine for the engine, and attaches them
 * afterwards. Engine configuration adds microphone and audio-player hooks that follow this
 * activity's lifecycle. The screen starts at a main route carrying an appKey parameter and
 * receives two fixed entrypoint arguments. A relaunch intent asking to cancel a connection is
 * forwarded to Dart as a channel message.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrerio.wifi.flutter.engine.EngineBindings;
import com.welrerio.wifi.flutter.engine.EngineBindingsDelegate;
import com.welrerio.wifi.flutter.hook.WelrerioAudioPlayerPluginHook;
import com.welrerio.wifi.flutter.hook.WelrerioMicrophonePluginHook;
import com.welrerio.wifi.flutter.plugin.ble_app.AutoConnectPlugin;
import com.welrerio.wifi.flutter.plugin.ble_app.AutoConnectingChecker;

import json.JsonUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelrerioBleFlutterActivity extends ZGFlutterActivity implements EngineBindingsDelegate {

    public static final int initState = 0;

    private WelrerioMicrophonePluginHook microphonePluginHook;
    private WelrerioAudioPlayerPluginHook welrerioAudioPlayerPluginHook;
    private EngineBindings engineBindings;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        Log.i("TAG", "configureFlutterEngine: ===============");
        //在 flutter 启动之前处理
        if (microphonePluginHook == null) {
            microphonePluginHook = new WelrerioMicrophonePluginHook(getApplicationContext());
        }
        if (welrerioAudioPlayerPluginHook == null) {
            welrerioAudioPlayerPluginHook = new WelrerioAudioPlayerPluginHook(getApplicationContext());
        }
        getLifecycle().addObserver(microphonePluginHook);
        // Runs after super.configureFlutterEngine, so the generated plugins are already registered
        // on the engine when the hook is applied.
        microphonePluginHook.hook(flutterEngine);

        getLifecycle().addObserver(welrerioAudioPlayerPluginHook);
        welrerioAudioPlayerPluginHook.hook(flutterEngine);
    }

    @Override
    public List<String> getDartEntrypointArgs() {
        // These two strings reach the Dart entrypoint as its argument list.
        return Arrays.asList("YOUR_APP_KEY", "YOUR_APP_SECRET");
    }

    @Override
    public String getInitRoute() {
        Map<String, Object> params = new HashMap<>();
        params.put("appKey", "YOUR_APP_KEY");
        // The map has a single appKey entry; JsonUtil's output is appended after params= to form
        // the route.
        String paramsStr = JsonUtil.getInstance().toJson(params);
        String initialRoute = "3/main?params=" + paramsStr;
        return initialRoute;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        engineBindings = new EngineBindings(this, this, null);
        // Goes through ZGFlutterActivity.onCreate, which starts Flutter via provideFlutterEngine,
        // so engineBindings must already be set.
        super.onCreate(savedInstanceState);
        engineBindings.attach();
        // Application-level callbacks fire for every activity in the app, not only this one.
        getApplication().registerActivityLifecycleCallbacks(new AutoConnectingChecker());

    }

    @Override
    protected void onDestroy() {
        // ZGFlutterActivity.onDestroy runs first and closes the current connection manager before
        // the bindings are detached.
        super.onDestroy();
        engineBindings.detach();
        getLifecycle().removeObserver(microphonePluginHook);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        String pluginResult = intent.getStringExtra("AutoConnectPluginResult");
        if ("cancelConnect".equals(pluginResult)) {
            // The Dart side must listen on the same channel name with the standard codec, or the
            // message is not understood.
            BasicMessageChannel messageChannel = new BasicMessageChannel(
                    getFlutterEngine().getDartExecutor(),
                    "AutoConnectEvent",
                    new StandardMessageCodec());
            messageChannel.send("cancelConnect");
        }
    }

    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        return engineBindings.engine;
    }

    @Override
    public PlatformPlugin providePlatformPlugin(@Nullable Activity activity, @NonNull FlutterEngine flutterEngine) {
        // Added before the parent's providePlatformPlugin, which then registers the PluginManager
        // plugins as well.
        flutterEngine.getPlugins().add(new AutoConnectPlugin());
        return super.providePlatformPlugin(activity, flutterEngine);
    }
}
