/*
 * Thin static wrappers over android.util.Log. The one-argument forms use the fixed tag and the
 * two-argument forms use the caller's tag. log and info both write at info level, while error and
 * e write at error level.
 */
package app.user;

import android.util.Log;

/** The app's log: each call goes to logcat, under the given tag or "Logger2". */
public class Logger2 {
    private static final String TAG = "Logger2";

    public static void log(String message) {
        // String.valueOf turns a null message into the text "null", so Log is never handed null.
        Log.i(TAG, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
