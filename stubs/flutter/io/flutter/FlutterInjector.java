// Stand-in for the Flutter engine, which can't be had here: hands out the engine's shared parts.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {

    /**
     * There is one fixed instance here, whereas Flutter's FlutterInjector lets tests replace it
     * through setInstance before first use.
     */
    private static final FlutterInjector INSTANCE = new FlutterInjector();

    private final FlutterLoader flutterLoader = new FlutterLoader();

    public static FlutterInjector instance() {
        return INSTANCE;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }
}
