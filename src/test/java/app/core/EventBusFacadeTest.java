/*
 * Registers the test itself with EventBusFacade, posts one count event and one code event, and
 * checks that both values arrive in posting order before it unregisters.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventBusFacadeTest {
    private final List<Integer> received = new ArrayList<>();

    @Subscribe
    public void onCount(EventBusFacade.CountEvent event) {
        received.add(event.getCount());
    }

    @Subscribe
    public void onCode(EventBusFacade.CodeEvent event) {
        received.add(event.getCode());
    }

    @Test
    public void countAndCodeEventsReachTheSubscribers() {
        EventBusFacade.register(this);
        try {
            EventBusFacade.registerCountEvent(new EventBusFacade.CountEvent(3));
            EventBusFacade.registerCodeEvent(new EventBusFacade.CodeEvent(7));
        } finally {
            // Unregistering in finally keeps this instance off the bus for later tests even if a
            // post throws.
            EventBusFacade.unregister(this);
        }
        assertEquals(List.of(3, 7), received);
    }
}
