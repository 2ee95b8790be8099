// Stand-in for the Flutter engine, which can't be had here: finds the Dart bundle (none is shipped).
package io.flutter.embedding.engine.loader;

import android.content.Context;

/**
 * There are no native libraries or Dart snapshots to load, so starting and finishing
 * initialization only mark the loader ready.
 */
public class FlutterLoader {

    private boolean initialized;

    /**
     * Flutter's loader throws when called off the main thread; this stub accepts any thread.
     */
    public void startInitialization(Context applicationContext) {
        initialized = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!initialized) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
    }

    /** The default place of the Dart assets in the app; nothing is read from it. */
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
