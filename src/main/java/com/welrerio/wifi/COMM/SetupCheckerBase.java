/*
 * Base for setup checks that poll once a second until a condition holds or a timeout passes.
 * startTimer schedules a Timer task that sets progress as a 0–1 fraction and posts check() to
 * handler, so subclasses' check runs on the handler's thread; after timeoutMs the task calls
 * finish(). finish runs once: it sets progress to 1, stops the timer and posts message 1, whose
 * handling calls onCheckFinished once and drops the listener. Instances must be created on a
 * Looper thread because handler is bound there.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;
import android.os.Message;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.user.Logger2;

public abstract class SetupCheckerBase {
    public interface CheckerListener {
        public void onCheckFinished(SetupCheckerBase checker);
    }

    int timeoutMs = 18000;
    boolean finished;
    Timer timer;
    float progress = 0;
    CheckerListener listener;

    public float getProgress() {
        return this.progress;
    }

    /**
     * The finished flag makes repeat calls, from the timer or a subclass, do nothing.
     */
    protected synchronized void finish() {
        if (this.finished)
            return;

        this.finished = true;
        this.progress = 1;
        cancelTimer();

        //switch to UI Thread
        Message msg = this.handler.obtainMessage(1);
        this.handler.sendMessage(msg);
    }

    public void setListener(CheckerListener listener) {
        this.listener = listener;
    }

    /**
     * Any earlier timer is cancelled first, so only one polling task runs.
     */
    protected void startTimer(int timeoutMs) {
        cancelTimer();
        timer = new Timer();

        this.timeoutMs = timeoutMs;
        final long startTime = System.currentTimeMillis();

        TimerTask task = new TimerTask() {
            long elapsedMs;

            @Override
            public void run() {
                elapsedMs = System.currentTimeMillis() - startTime;
                if (elapsedMs > SetupCheckerBase.this.timeoutMs) {
                    try {
                        timer.cancel();
                    } catch (Exception e) {

                    }
                    finish();
                } else {
                    // Example: 5000 ms into a 20000 ms timeout gives progress 0.25.
                    SetupCheckerBase.this.progress = 1.0f * elapsedMs / SetupCheckerBase.this.timeoutMs * 1.0f;
                    Logger2.debug("SetupCheckerBase startTimer:" + SetupCheckerBase.this.progress);

                    SetupCheckerBase.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SetupCheckerBase.this.check();
                        }
                    });

                }
            }
        };
        // The first tick runs immediately, then every 1000 ms.
        timer.schedule(task, new Date(), 1000);
    }

    public void cancelTimer() {
        if (timer != null)
            timer.cancel();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 显示结果
                    if (SetupCheckerBase.this.listener != null) {
                        SetupCheckerBase.this.listener.onCheckFinished(SetupCheckerBase.this);
                        // Cleared after the call, so one listener hears the result at most once.
                        SetupCheckerBase.this.listener = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    protected abstract void check();
}
