/*
 * Builds one EventBus at class load and always returns that same instance. This getDefault is not
 * EventBus.getDefault, so subscribers must register on the bus they post to.
 */
package bus;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's bus for system state (Bluetooth and location on or off), kept apart from the default
 * bus that screens register on for their own events, so one screen can be on both.
 */
public final class AppBus {
    private static final EventBus BUS = EventBus.builder().build();

    private AppBus() {
    }

    public static EventBus getDefault() {
        return BUS;
    }
}
