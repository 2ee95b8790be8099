/*
 * Base for scan handlers that passes each result on to listeners in three ways: a plain EventBus,
 * a second EventBus whose registrations follow an Android lifecycle owner, and per-opcode
 * Subscriber callbacks run on the main thread. The handler adds itself as lifecycle observer of
 * each owner given to addLifecycleEvent. Its ON_START, ON_STOP and ON_DESTROY callbacks then
 * register, unregister or drop that owner's subscribers on the second bus. Subclasses implement
 * onFilter to claim scan records and call postEvent and postSubscriber to deliver them.
 */
package com.welrerio.hagallbjarkan.handler;

import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.welrerio.hagallbjarkan.device.BaseDevice;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class BaseHandler implements LifecycleObserver {
    private static final String TAG = BaseHandler.class.getName();
    protected final EventBus eventBus;
    protected final EventBus lifecycleEventBus;
    /**
     * Maps each lifecycle-bound subscriber to the owner whose start, stop and destroy events
     * control its registration; several subscribers may share one owner.
     */
    private final Map<Object, LifecycleOwner> observers;
    /**
     * Subscribers keyed by opcode, one set per code, so the same subscriber is held at most once
     * per opcode.
     */
    private final Map<Integer, Set<Subscriber>> subscribers;
    protected HandlerStatus handlerStatus;
    private final Handler mHandler;

    public BaseHandler() {
        this.eventBus = EventBus.builder().build();
        this.lifecycleEventBus = EventBus.builder().build();
        this.observers = new HashMap<>();
        this.subscribers = new HashMap<>();
        this.mHandler = new Handler(Looper.getMainLooper());
        this.handlerStatus = HandlerStatus.CREATED;
    }

    /**
     * On destroy the owner's lifecycle observers are dropped for good, so a new addLifecycleEvent
     * call is needed to receive events again. Observers of other owners stay.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void lifecycleDestroy(LifecycleOwner owner) {
        synchronized (this) {
            if (this.observers.containsValue(owner)) {
                for (Object next : this.observers.keySet()) {
                    // Owners are compared by identity, so only entries of this exact owner are
                    // unregistered.
                    if (this.observers.get(next) == owner && this.lifecycleEventBus.isRegistered(next)) {
                        this.lifecycleEventBus.unregister(next);
                    }
                }
                // Removal comes after the loop because this map is the only record of which
                // subscribers belong to the owner.
                this.observers.values().removeAll(Collections.singleton(owner));
                Log.i(TAG, "destroy");
            }
        }
    }

    /**
     * Registers again the observers that ON_STOP unregistered, so lifecycle observers only receive
     * events while their owner is started.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void lifecycleStart(LifecycleOwner owner) {
        synchronized (this) {
            if (this.observers.containsValue(owner)) {
                for (Object next : this.observers.keySet()) {
                    if (this.observers.get(next) == owner && !this.lifecycleEventBus.isRegistered(next)) {
                        this.lifecycleEventBus.register(next);
                    }
                }
                Log.i(TAG, "start");
            }
        }
    }

    /**
     * Unregisters this owner's subscribers but keeps them in observers, which is what lets
     * ON_START register them again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void lifecycleStop(LifecycleOwner owner) {
        synchronized (this) {
            if (this.observers.containsValue(owner)) {
                for (Object next : this.observers.keySet()) {
                    if (this.observers.get(next) == owner) {
                        this.lifecycleEventBus.unregister(next);
                    }
                }
                Log.i(TAG, "stop");
            }
        }
    }

    @Keep
    public void addEvent(Object subscriber) {
        // EventBus throws when an object is registered twice, so a repeated call is ignored
        // instead.
        if (this.eventBus.isRegistered(subscriber)) {
            return;
        }
        this.eventBus.register(subscriber);
    }

    @Keep
    public void addLifecycleEvent(LifecycleOwner lifecycleOwner, Object subscriber) {
        synchronized (this) {
            // While the subscriber is unregistered, for example after its owner stopped, a second
            // call registers it at once and replaces its owner in the map.
            if (!this.lifecycleEventBus.isRegistered(subscriber)) {
                lifecycleOwner.getLifecycle().addObserver(this);
                this.lifecycleEventBus.register(subscriber);
                this.observers.put(subscriber, lifecycleOwner);
            }
        }
    }

    public void postEvent(Object event) {
        synchronized (this) {
            // The same event goes to both buses, so an object added through both addEvent and
            // addLifecycleEvent receives it twice.
            this.eventBus.post(event);
            this.lifecycleEventBus.post(event);
        }
    }

    public void postSubscriber(int opCode, byte[] params, BaseDevice baseDevice) {
        synchronized (this) {
            Set<Subscriber> set = this.subscribers.get(opCode);
            if (set != null) {
                for (Subscriber subscriber : set) {
                    // Each callback is queued on the main looper, so it runs after this method
                    // returns and outside the lock; every subscriber gets the same params array.
                    this.mHandler.post(() -> subscriber.onArrival(opCode, params, baseDevice));
                }
            }
        }
    }

    @Keep
    public void removeEvent(Object subscriber) {
        if (!this.eventBus.isRegistered(subscriber)) {
            return;
        }
        this.eventBus.unregister(subscriber);
    }

    public void setHandlerStatus(HandlerStatus o) {
        this.handlerStatus = o;
    }

    @Keep
    public void subscribe(int opCode, Subscriber sub) {
        synchronized (this) {
            Set<Subscriber> set = this.subscribers.get(opCode);
            if (set == null) {
                set = new HashSet<>();
                this.subscribers.put(opCode, set);
            }
            set.add(sub);
        }
    }

    @Keep
    public void unSubscribe(Subscriber subscriber) {
        synchronized (this) {
            if (subscriber != null) {
                // Removes the subscriber from every opcode it was added under; a null argument
                // does nothing and emptied sets stay in the map.
                for (Set<Subscriber> set : this.subscribers.values()) {
                    Iterator<Subscriber> iterator = set.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().equals(subscriber)) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    public void onAdd() {}

    public void onException(Throwable e) {}

    /**
     * Decides from the scan bytes and scan result whether this handler consumes the record.
     */
    public abstract boolean onFilter(byte[] bytes, ScanResult scanResult);

    public void onRemove() {}

    public void onShutdown() {}

    public enum HandlerStatus {
        CREATED,
        ADD,
        REMOVE,
        SHUTDOWN
    }
}
