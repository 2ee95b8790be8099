/*
 * Keeps at most one callback queued on the main-thread Handler at a time. post stores the newest
 * task and schedules runPending only when none is waiting. runPending takes the task and stamps
 * lastRun.
 */
package dsp;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Throttled posting to the main thread: post(interval, task) runs a task at most once per
 * interval (ms). A task given while one is waiting replaces it, so the latest value is the one
 * delivered.
 */
public class PreferenceStore {
    private static PreferenceStore instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;
    private long lastRun;

    public static synchronized PreferenceStore instance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    public synchronized void post(int intervalMs, Runnable task) {
        boolean waiting = pending != null;
        pending = task;
        if (!waiting) {
            // The delay is counted from the last run: an interval of 100 with a run 30 ms ago
            // waits 70 ms, and an interval already past runs at once.
            long delay = Math.max(0, lastRun + intervalMs - SystemClock.uptimeMillis());
            handler.postDelayed(this::runPending, delay);
        }
    }

    private void runPending() {
        Runnable task;
        synchronized (this) {
            task = pending;
            pending = null;
            lastRun = SystemClock.uptimeMillis();
        }
        // Runs outside the lock so the task can call post again.
        task.run();
    }
}
