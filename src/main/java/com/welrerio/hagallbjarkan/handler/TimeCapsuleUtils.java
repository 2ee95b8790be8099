/*
 * Keyed cache that stamps each value with the current time on put, putAndUpdate and refresh, so
 * forEach can visit just the entries left untouched for at least dig milliseconds. All access is
 * synchronized on the instance, and callbacks run while the lock is held.
 */
package com.welrerio.hagallbjarkan.handler;

import com.welrerio.hagallbjarkan.utils.BiConsumer;

import java.util.HashMap;
import java.util.Map;

public class TimeCapsuleUtils<K, T> {
    /**
     * Age threshold in milliseconds; with dig 10000, an entry stamped at 1000 is visited by
     * forEach from time 11000 on.
     */
    private final int dig;
    private final Map<K, TimeCapsule<T>> map = new HashMap<>();

    public TimeCapsuleUtils(int dig) {
        this.dig = dig;
    }

    public void clear() {
        synchronized (this) {
            this.map.clear();
        }
    }

    public T fetch(K key) {
        synchronized (this) {
            TimeCapsule<T> timeCapsule = this.map.get(key);
            if (timeCapsule == null) {
                return null;
            }
            return timeCapsule.getObj();
        }
    }

    // Visits only the entries that have not been refreshed within the last dig milliseconds.
    public void forEach(final BiConsumer<K, TimeCapsule<T>> biConsumer) {
        synchronized (this) {
            final long currentTimeMillis = System.currentTimeMillis();
            // Callbacks must not add or remove keys here, since they run inside the live
            // iteration.
            for (final Map.Entry<K, TimeCapsule<T>> next : this.map.entrySet()) {
                if (currentTimeMillis - next.getValue().getLastTime() >= this.dig) {
                    biConsumer.accept(next.getKey(), next.getValue());
                }
            }
        }
    }

    public void forEachAll(final BiConsumer<K, TimeCapsule<T>> biConsumer) {
        synchronized (this) {
            for (final Map.Entry<K, TimeCapsule<T>> next : this.map.entrySet()) {
                biConsumer.accept(next.getKey(), next.getValue());
            }
        }
    }

    public void put(K key, T value) {
        synchronized (this) {
            this.map.put(key, new TimeCapsule<>(System.currentTimeMillis(), value));
        }
    }

    /**
     * A missing key gets a fresh value from get(); an existing one is re-stamped, then passed to
     * accept for in-place change, and that same object is returned.
     */
    public T putAndUpdate(K key, CapsuleConsumer<T> capsuleConsumer) {
        synchronized (this) {
            TimeCapsule<T> timeCapsule = this.map.get(key);
            if (timeCapsule == null) {
                T t = capsuleConsumer.get();
                this.map.put(key, new TimeCapsule<>(System.currentTimeMillis(), t));
                return t;
            }
            timeCapsule.setLastTime(System.currentTimeMillis());
            capsuleConsumer.accept(timeCapsule.getObj());
            return timeCapsule.getObj();
        }
    }

    /**
     * Updates only the time and keeps the value; an absent key stays absent.
     */
    public void refresh(K key) {
        synchronized (this) {
            TimeCapsule<T> timeCapsule = this.map.get(key);
            if (timeCapsule != null) {
                timeCapsule.setLastTime(System.currentTimeMillis());
            }
        }
    }

    public void remove(K key) {
        synchronized (this) {
            this.map.remove(key);
        }
    }

}
