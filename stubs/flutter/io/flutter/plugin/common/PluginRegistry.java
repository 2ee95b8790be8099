// Stand-in for the Flutter engine, which can't be had here: the activity callbacks plug-ins listen to.
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Flutter's interface also declares listeners for new intents and user-leave hints; this stub has
 * only these two.
 */
public interface PluginRegistry {

    /** Returns true when the listener handled the result. */
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** Returns true when the listener handled the result. */
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
