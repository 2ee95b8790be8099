package support;

import android.content.Context;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;

/**
 * Starts the Flutter loader once, when the application is created, so the engines the app runs
 * later find the Flutter assets ready.
 */
public final class FlutterBootstrap {
    private static final FlutterBootstrap instance = new FlutterBootstrap();

    private FlutterBootstrap() {
    }

    public static FlutterBootstrap getInstance() {
        return instance;
    }

    /**
     * With waitForCompletion the call returns only after the loader has finished.
     */
    public void init(Context context, boolean waitForCompletion) {
        FlutterLoader loader = FlutterInjector.instance().flutterLoader();
        loader.startInitialization(context);
        if (waitForCompletion) {
            loader.ensureInitializationComplete(context, null);
        }
    }
}
