/*
 * Hands queued items to every registered worker on a single background thread. add enqueues a
 * non-null item and wakes that thread, which start launches once; it takes items one at a time and
 * waits on this object's monitor while the queue is empty. stop clears the running flag and wakes
 * the thread so it exits after its current pass.
 */
package com.welrerio.hagallbjarkan.queue;

import android.util.Log;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Publisher<T> {

    private static final String TAG = Publisher.class.getName();

    private Set<Worker<T>> workers = new HashSet<>();
    private Queue<T> queue = new ConcurrentLinkedQueue<>();
    private boolean isStart = false;

    private void publish(T t) {
        for (Worker<T> worker : workers) {
            worker.onReceive(t);
        }
    }

    public void add(T t) {
        if (t == null) {
            return;
        }
        queue.add(t);
        synchronized (this) {
            notify();
        }
    }

    public void addWork(Worker<T> worker) {
        synchronized (this) {
            workers.add(worker);
        }
    }

    public void start() {
        synchronized (this) {
            if (isStart) {
                return;
            }
            isStart = true;
            new Thread(() -> {
                while (true) {
                    synchronized (this) {
                        try {
                            T value = queue.poll();
                            if (value == null) {
                                // A wake-up from add or stop can still leave the queue empty, so
                                // this second poll may return null and nothing is published.
                                this.wait();
                                value = queue.poll();
                            }
                            if (value != null) {
                                publish(value);
                            }
                        } catch (Throwable throwable) {
                            // A worker that throws ends delivery of this item to the remaining
                            // workers; the error is logged and the loop goes on.
                            Log.e(TAG, String.valueOf(throwable.getMessage()));
                        }
                    }
                    if (!isStart) {
                        break;
                    }
                }
            }).start();

        }

    }

    public void stop() {
        synchronized (this) {
            isStart = false;
            this.notifyAll();
        }
    }

}
