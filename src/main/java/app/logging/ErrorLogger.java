package app.logging;

import android.util.Log;

/**
 * Logs to logcat under the simple name of the given class.
 */
public class ErrorLogger {
    public static void log(Class<?> source, Throwable error) {
        Log.w(source.getSimpleName(), String.valueOf(error.getMessage()), error);
    }

    public static void info(Class<?> source, String message) {
        Log.i(source.getSimpleName(), message);
    }

    public static void error(Class<?> source, Throwable error) {
        Log.e(source.getSimpleName(), String.valueOf(error.getMessage()), error);
    }
}
