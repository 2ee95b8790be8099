package app.core;

import app.events.EventHub;

public abstract class EventBusFacade {
    public static void registerCountEvent(CountEvent event) {
        EventHub.getDefault().register(event);
    }

    public static void registerCodeEvent(CodeEvent event) {
        EventHub.getDefault().register(event);
    }
    public static void postEvent(Object event) {
        EventHub.getDefault().post(event);
    }

    public static void postStickyEvent(Object event) {
        EventHub.getDefault().postSticky(event);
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
