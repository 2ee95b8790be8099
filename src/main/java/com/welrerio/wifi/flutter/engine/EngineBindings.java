/*
 * Creates and starts a Flutter engine from the application's shared FlutterEngineGroup, running a
 * Dart entry point ("main" unless one is given) with two fixed entry-point arguments and an
 * initial route taken from an optional delegate. The new engine is then passed to
 * FlutterEngineHolder, and detach later destroys it.
 */
package com.welrerio.wifi.flutter.engine;

import android.content.Context;
import android.util.Log;

import com.welrerio.wifi.Common.App;

import app.core.FlutterEngineHolder;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Arrays;

public class EngineBindings {
    private EngineBindingsDelegate delegate;
    private boolean isDebug = true;

    public EngineBindings(Context context) {
        this(context,null,null);
    }

    public void attach() {
    }
    
    /**
     * Destroys the engine built in the constructor; the engine field still refers to it
     * afterwards, so it must not be used again.
     */
    public void detach(){
        engine.destroy();
    }
    public EngineBindings(Context context,EngineBindingsDelegate delegate, String dartEntryPoint) {
        // The application context must be an App, or this cast throws ClassCastException.
        App app = (App) context.getApplicationContext();
        if (dartEntryPoint == null)
            dartEntryPoint = "main";
        // With no delegate, null is passed as the initial route.
        String initRoute = delegate == null ? null : delegate.getInitRoute();
        Log.i("TAG", "EngineBindings initialRoute: " + initRoute);
        DartExecutor.DartEntrypoint entrypoint = new DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), dartEntryPoint);
        FlutterEngineGroup.Options options = new FlutterEngineGroup.Options(context);
        options.setDartEntrypointArgs(Arrays.asList("ZGBLE","dwqBR54"));
        options.setDartEntrypoint(entrypoint);
        options.setInitialRoute(initRoute);
        // Engines from one FlutterEngineGroup share resources, so each extra engine costs less
        // than a standalone one.
        engine = app.flutterEngineGroup.createAndRunEngine(options);
        FlutterEngineHolder.setEngine(engine);
    }

    public FlutterEngine engine ;

}
