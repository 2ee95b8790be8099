/*
 * Adds a one-shot timeout to a handler: start arms a delayed callback on the main looper, and stop
 * or isStartAndCancel disarm it, with every path synchronized on the handler so the callback
 * cannot race a cancel.
 */
package com.welrerio.hagallbjarkan.handler;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.core.util.Consumer;

public abstract class ProvisionHandler extends BaseHandler {
    private boolean cancel = false;
    private boolean isStart = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable runnable;


    /**
     * Returns false only when the timer already fired or stop ran; otherwise it cancels any
     * pending callback and returns true, leaving isStart as it was, so a later start stays ignored
     * until stop.
     */
    public boolean isStartAndCancel() {
        synchronized (this) {
            if (this.isStart || !this.cancel) {
                if (!this.cancel) {
                    this.mHandler.removeCallbacks(this.runnable);
                    this.cancel = true;
                }
                return true;
            }
            return false;
        }
    }

    @Keep
    public void start(int millis, Consumer timeout) {
        synchronized (this) {
            // A second start while one is armed keeps the first deadline.
            if (!this.isStart) {
                this.isStart = true;
                this.cancel = false;
                this.runnable = () -> {
                    synchronized (this) {
                        if (!this.cancel) {
                            timeout.accept(null);
                            this.cancel = true;
                            this.isStart = false;
                        }
                    }
                };
                this.mHandler.postDelayed(this.runnable, millis);
            }
        }
    }

    public boolean stop() {
        synchronized (this) {
            this.isStart = false;
            this.cancel = true;
            this.mHandler.removeCallbacks(this.runnable);
            return true;
        }
    }
}
