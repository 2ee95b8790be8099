/*
 * Keeps one FlutterEngine in a static field so other code can share it; getEngine returns null
 * until setEngine has been called.
 */
package app.core;

import io.flutter.embedding.engine.FlutterEngine;

public abstract class FlutterEngineHolder {
    private static FlutterEngine engine;

    public static FlutterEngine getEngine() {
        return engine;
    }

    public static void setEngine(FlutterEngine engine) {
        FlutterEngineHolder.engine = engine;
    }
}
