/*
 * Collects EventBus settings with their defaults, and build passes the builder itself to the
 * EventBus constructor. getLogger and getMainThreadSupport resolve settings left null: an explicit
 * value wins, otherwise a default logger or a main-looper handler is used.
 */
package eventbus;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import platform.AndroidPlatform;

public class EventBusBuilder {
    /**
     * One cached thread pool shared by every builder that keeps the default executor.
     */
    private static final ExecutorService DEFAULT_EXECUTOR_SERVICE = Executors.newCachedThreadPool();
    ExecutorService executorService = DEFAULT_EXECUTOR_SERVICE;
    Logger logger;
    MainThreadSupport mainThreadSupport;
    List subscriberIndexes;
    boolean logSubscriberExceptions = true;
    boolean logNoSubscriberMessages = true;
    boolean sendSubscriberExceptionEvent = true;
    boolean throwSubscriberException = false;
    boolean sendNoSubscriberEvent = true;
    boolean eventInheritance = true;
    boolean ignoreGeneratedIndex = false;
    boolean strictMethodVerification = false;

    EventBusBuilder() {}

    static Object getMainLooperOrNull() {
        try {
            return Looper.getMainLooper();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public EventBus build() {
        return new EventBus(this);
    }

    Logger getLogger() {
        Logger logger = this.logger;
        return logger != null ? logger : Logger.Default.get();
    }

    MainThreadSupport getMainThreadSupport() {
        MainThreadSupport mainThreadSupport = this.mainThreadSupport;
        MainThreadSupport.HandlerSupport handlerSupport = null;
        if (mainThreadSupport != null) {
            return mainThreadSupport;
        }
        if (AndroidPlatform.isAvailable()) {
            Object mainLooperOrNull = getMainLooperOrNull();
            if (mainLooperOrNull != null) {
                handlerSupport = new MainThreadSupport.HandlerSupport((Looper) mainLooperOrNull);
            }
        }
        // Null when no support was set and either the Android platform is unavailable or it has no
        // main looper.
        return handlerSupport;
    }
}
