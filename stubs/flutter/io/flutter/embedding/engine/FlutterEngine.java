// Stand-in for the Flutter engine, which can't be had here: an engine with no Dart VM. Its Dart side is
// played through getDartExecutor().getDartSide(), by a test or a run.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {

    private final DartExecutor dartExecutor;
    private final FlutterEngineConnectionRegistry pluginRegistry;
    private boolean destroyed;

    public FlutterEngine(Context context) {
        dartExecutor = new DartExecutor();
        // No plug-ins are registered here, whereas Flutter's FlutterEngine(Context) adds the app's
        // generated plug-ins itself.
        pluginRegistry = new FlutterEngineConnectionRegistry(context.getApplicationContext(), this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public FlutterEngineConnectionRegistry getActivityControlSurface() {
        return pluginRegistry;
    }

    /** Detaches and drops every plug-in; a second call does nothing. */
    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        pluginRegistry.destroy();
    }
}
