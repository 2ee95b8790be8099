/*
 * Moves two Screen owners through lifecycle states by hand and records, per screen, the strings
 * that BaseHandler.postEvent delivers to it.
 */
package com.welrerio.hagallbjarkan.handler;

import static org.junit.Assert.assertEquals;

import android.bluetooth.le.ScanResult;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseHandlerTest {

    /**
     * Owner and subscriber in one object; the test moves its registry by hand.
     */
    public static class Screen implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);
        public final List<String> events = new ArrayList<>();

        Screen() {
            // Starting resumed makes the screen an active owner as soon as it is registered.
            registry.setCurrentState(Lifecycle.State.RESUMED);
        }

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }

        @Subscribe
        public void onEvent(String event) {
            events.add(event);
        }
    }

    /** Two screens listen; closing the first leaves the second listening while it is started, and only then. */
    @Test
    public void closingOneOwnerLeavesTheOtherOwnersObservers() {
        BaseHandler handler = new BaseHandler() {
            @Override
            public boolean onFilter(byte[] bytes, ScanResult scanResult) {
                return false;
            }
        };
        Screen first = new Screen();
        Screen second = new Screen();
        // Each screen is both the owner whose lifecycle gates delivery and the subscriber that
        // records events.
        handler.addLifecycleEvent(first, first);
        handler.addLifecycleEvent(second, second);
        // The first owner is destroyed before any post, so its list must stay empty.
        first.registry.setCurrentState(Lifecycle.State.DESTROYED);
        handler.postEvent("shown");
        // CREATED is below STARTED, so the second screen should miss the next post but keep the
        // earlier one.
        second.registry.setCurrentState(Lifecycle.State.CREATED);
        handler.postEvent("stopped");
        assertEquals(Collections.emptyList(), first.events);
        assertEquals(Collections.singletonList("shown"), second.events);
    }
}
