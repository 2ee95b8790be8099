/*
 * Transparent Flutter screen that runs on an engine owned by an EngineBindings object and opens a
 * route built from the launching intent. onCreate creates the bindings before the Flutter
 * superclass starts, because the superclass then asks provideFlutterEngine for that engine; it
 * attaches them afterwards. getInitRoute packs the intent's "id" and "type" extras into a JSON
 * params query. Two plugins are added whenever the platform plugin is requested. The bindings are
 * detached after the superclass has torn down, and the engine itself is not destroyed here.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrerio.wifi.flutter.engine.EngineBindings;
import com.welrerio.wifi.flutter.engine.EngineBindingsDelegate;
import com.welrerio.wifi.flutter.plugin.ble_app.AutoConnectPlugin;
import com.welrerio.wifi.flutter.plugin.send_command.FlutterBleControl;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class BleAutoConnectTipFlutterActivity extends FlutterActivity implements EngineBindingsDelegate {

    public static final int NONE = 0;

    private EngineBindings engineBindings;

    @Override
    public String getInitRoute() {
        String deviceId = getIntent().getStringExtra("id");
        String type = getIntent().getStringExtra("type");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", deviceId);
            jsonObject.put("type", type);
        } catch (JSONException e ){
            e.printStackTrace();
        }
        // Example: id "A1" and type "ble" give
        // 3/auto_connect_tips?params={"id":"A1","type":"ble"}; a missing extra is null, and
        // org.json drops a key put with null, so it does not appear at all.
        String initRoute = "3/auto_connect_tips?params=" + jsonObject;
        return initRoute;
    }

    @Override
    public String getInitialRoute() {
        return super.getInitialRoute();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before super.onCreate, which calls provideFlutterEngine and reads
        // engineBindings.engine; with the order swapped that field would still be null.
        engineBindings = new EngineBindings(this, this, null);
        // FlutterActivity reads the background_mode extra while it runs onCreate, so it has to be
        // set on the intent first for the window to come up transparent.
        getIntent().putExtra("background_mode", "transparent");
        super.onCreate(savedInstanceState);
        engineBindings.attach();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs only after the Flutter superclass has released the engine from this activity.
        engineBindings.detach();
    }

    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        return engineBindings.engine;
    }

    @Override
    public PlatformPlugin providePlatformPlugin(@Nullable Activity activity, @NonNull FlutterEngine flutterEngine) {
        // Both plugins go onto the engine before the default platform plugin is built.
        flutterEngine.getPlugins().add(new AutoConnectPlugin());
        flutterEngine.getPlugins().add(new FlutterBleControl());
        return super.providePlatformPlugin(activity, flutterEngine);
    }

}
