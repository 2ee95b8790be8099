// Stand-in for the Flutter engine, which can't be had here: the engine's system-UI handler for an activity.
package io.flutter.plugin.platform;

import android.app.Activity;

/** Holds the activity it serves; Dart sends it no system-UI requests here. */
public class PlatformPlugin {

    private Activity activity;

    public PlatformPlugin(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only clears the activity; Flutter's destroy also detaches its channel handler.
     */
    public void destroy() {
        activity = null;
    }
}
