/*
 * start(durationMs) restarts the count: it drops any queued tick, notes the uptime clock and posts
 * the first tick. Each tick reports the elapsed fraction and reposts itself until the fraction
 * reaches 1.
 */
package timer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts a duration down on the main thread, reporting the elapsed fraction (0..1) every tick and
 * calling onFinished once at the end.
 */
public class CountdownTimer {
    private static final long TICK_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private DelayTaskCallback callback;
    private long startTime;
    private long duration;

    public interface DelayTaskCallback {
        void onFinished(CountdownTimer timer);

        void onProgress(CountdownTimer timer, double progress);
    }

    public void setCallback(DelayTaskCallback callback) {
        this.callback = callback;
    }

    public void start(long durationMs) {
        // The handler is private, so this clears only this timer's pending ticks and avoids
        // running two chains after a restart.
        handler.removeCallbacksAndMessages(null);
        duration = durationMs;
        startTime = SystemClock.uptimeMillis();
        handler.post(this::tick);
    }

    private void tick() {
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // A zero or negative duration finishes on the first tick. With 250 ms, ticks at about 0,
        // 100, 200 and 250 ms report 0, 0.4, 0.8 and 1.0.
        double progress = duration <= 0 ? 1.0 : Math.min(1.0, (double) elapsed / duration);
        if (callback != null) {
            callback.onProgress(this, progress);
        }
        if (progress >= 1.0) {
            if (callback != null) {
                callback.onFinished(this);
            }
        } else {
            // The last wait is shortened to hit the end, e.g. 50 ms when 200 of 250 ms have
            // passed.
            handler.postDelayed(this::tick, Math.min(TICK_MS, duration - elapsed));
        }
    }
}
