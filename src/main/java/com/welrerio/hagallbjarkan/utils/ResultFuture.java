/*
 * Passes one value or error from a producer thread to waiting threads. The first setValue or
 * setThrowable call wins and wakes all waiters, and later calls are ignored. getValue blocks on
 * this object's monitor, optionally with a millisecond timeout, then returns the value or rethrows
 * the stored error unchecked.
 */
package com.welrerio.hagallbjarkan.utils;

public class ResultFuture<T> {

    private boolean done = false;
    private T obj;
    private Throwable throwable;

    public T getValue() {
        // A negative timeout means waiting with no time limit.
        return getValue(-1);
    }

    public T getValue(int timeout) {
        synchronized (this) {
            if (!done) {
                try {
                    if (timeout < 0) {
                        this.wait();
                    } else {
                        this.wait(timeout);
                    }
                    // A timeout stores a "time out" error as the result, so every later getValue
                    // throws it too, even if setValue is called afterwards.
                    if (!done) {
                        setThrowable(new RuntimeException("time out"));
                    }
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
                return getObj();
            }
            return getObj();
        }
    }

    private T getObj() {
        if (throwable != null) {
            sneakyThrow(throwable);
        }
        return obj;
    }

    public void setThrowable(Throwable throwable) {
        synchronized (this) {
            if (!done) {
                this.throwable = throwable;
                done = true;
                this.notifyAll();
            }
        }
    }

    public void setValue(T obj) {
        synchronized (this) {
            if (!done) {
                this.obj = obj;
                done = true;
                this.notifyAll();
            }
        }
    }

    /**
     * 不声明受检异常地抛出任意异常
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        throw (E) throwable;
    }

}
