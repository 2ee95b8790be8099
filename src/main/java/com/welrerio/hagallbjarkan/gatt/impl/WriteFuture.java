/*
 * Holds the outcome of one write: a value from set or an exception from setThrowable. Once an
 * exception is recorded set is ignored, and once a value is set setThrowable is ignored. One value
 * consumer and one exception consumer can be registered, each replacing the last; one registered
 * after the outcome is known runs at once, so registering before or after completion gives the
 * same call. All state is guarded by the instance monitor, and consumers run while it is held.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import android.util.Log;

import androidx.core.util.Consumer;

import java.util.Objects;

public class WriteFuture<T> {

    private static final String TAG = WriteFuture.class.getName();
    private Consumer accept;
    private Consumer exAccept;
    private T obj;
    private Throwable throwable;
    private boolean isSet = false;
    private boolean isException = false;

    public static <T> WriteFuture<T> exception(Throwable throwable) {
        WriteFuture<T> future = new WriteFuture<>();
        future.setThrowable(throwable);
        return future;
    }

    /**
     * Replaces any earlier exception consumer and runs it at once if the future has already
     * failed; a null consumer throws.
     */
    public WriteFuture<T> exception(Consumer accept) {
        synchronized (this) {
            if (accept == null) {
                throw new NullPointerException("Exception consumer is null.");
            }
            exAccept = accept;
            if (isException) {
                accept.accept(throwable);
            }
            return this;
        }
    }

    /**
     * Waits once for set or setThrowable to notify, then returns the value, which is null after an
     * exception; an interrupt restores the thread's interrupt flag and returns null.
     */
    public T join() {
        synchronized (this) {
            try {
                if (!isSet && !isException) {
                    wait();
                }
                return obj;
            } catch (InterruptedException e) {
                Log.e(TAG, "join() interrupted", e);
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public void set(T t) {
        synchronized (this) {
            // Wakes joiners before the checks, so a caller in join returns even when this value is
            // ignored.
            notifyAll();
            if (isException) {
                return;
            }
            isSet = true;
            obj = t;
            if (accept != null) {
                accept.accept(t);
            }
        }
    }

    public void setThrowable(Throwable exception) {
        synchronized (this) {
            notifyAll();
            if (isSet) {
                return;
            }
            isException = true;
            throwable = exception;
            if (exAccept != null) {
                exAccept.accept(exception);
            }
        }
    }

    public WriteFuture<T> thenAccept(Consumer accept) {
        synchronized (this) {
            if (accept == null) {
                throw new NullPointerException("Value consumer is null.");
            }
            this.accept = accept;
            if (isSet) {
                accept.accept(obj);
            }
            return this;
        }
    }
}
