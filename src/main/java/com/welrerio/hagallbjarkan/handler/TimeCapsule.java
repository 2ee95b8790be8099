/*
 * Pairs a value with the time it was last stored or refreshed, as used by TimeCapsuleUtils.
 */
package com.welrerio.hagallbjarkan.handler;

public class TimeCapsule<T> {
    /**
     * Milliseconds from System.currentTimeMillis when set by TimeCapsuleUtils.
     */
    private long lastTime;
    private T obj;

    public TimeCapsule() {}

    public long getLastTime() {
        return this.lastTime;
    }

    public T getObj() {
        return this.obj;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setObj(T obj) {
        this.obj = obj;
    }

    public TimeCapsule(long lastTime, T obj) {
        this.lastTime = lastTime;
        this.obj = obj;
    }

}
