/*
 * Routes all event traffic through greenrobot's default EventBus instance. Subscribers register
 * and unregister here, and events, including the int-carrying CodeEvent and CountEvent, are
 * posted, or posted sticky, on that same bus.
 */
package app.core;

import org.greenrobot.eventbus.EventBus;

public abstract class EventBusFacade {
    /**
     * Posts the count event to subscribers of CountEvent; despite the name, nothing is registered.
     */
    public static void registerCountEvent(CountEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void registerCodeEvent(CodeEvent event) {
        EventBus.getDefault().post(event);
    }
    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void postEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * A sticky post also keeps the latest event of its type, so subscribers that register later
     * still receive it.
     */
    public static void postStickyEvent(Object event) {
        EventBus.getDefault().postSticky(event);
    }

    public static class CodeEvent {
        private int code;

        public CodeEvent(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static class CountEvent {
        private int count;

        public CountEvent(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }
}
