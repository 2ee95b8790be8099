/*
 * Delivers posts on the looper's thread in bursts: enqueue sends a wake-up message only when
 * handlerActive is false, and handleMessage drains the queue until it is empty or the time budget
 * runs out. While handlerActive is true a wake-up message is queued or running, so new posts never
 * start a second drain.
 */
package eventbus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import org.greenrobot.eventbus.EventBusException;

public class HandlerPoster extends Handler implements Poster {
    private boolean handlerActive;
    private final EventBus eventBus;
    private final int maxMillisInsideHandler;
    private final PendingPostQueue queue;

    protected HandlerPoster(EventBus eventBus, Looper looper, int maxMillisInsideHandler) {
        super(looper);
        this.eventBus = eventBus;
        this.maxMillisInsideHandler = maxMillisInsideHandler;
        this.queue = new PendingPostQueue();
    }

    @Override
    public void enqueue(Subscription subscription, Object event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        synchronized (this) {
            this.queue.enqueue(pendingPost);
            // Later posts only join the queue; the active drain will reach them.
            if (!this.handlerActive) {
                this.handlerActive = true;
                // sendMessage returns false when the looper is quitting, so the post cannot be
                // delivered.
                if (!sendMessage(obtainMessage())) {
                    throw new EventBusException("Could not send handler message");
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        boolean rescheduled = false;
        boolean drained = false;
        try {
            long uptimeMillis = SystemClock.uptimeMillis();
            while (true) {
                PendingPost poll = this.queue.poll();
                if (poll == null) {
                    synchronized (this) {
                        // Rechecked under the lock so a post enqueued after the first poll is seen
                        // before handlerActive is cleared.
                        poll = this.queue.poll();
                        if (poll == null) {
                            this.handlerActive = false;
                            drained = true;
                            return;
                        }
                    }
                }
                this.eventBus.invokeSubscriber(poll);
                // Hand the rest back to the looper once the time slice is used up
                if (SystemClock.uptimeMillis() - uptimeMillis >= this.maxMillisInsideHandler) {
                    // With a 10 ms budget, a drain that started at 1000 and finishes a subscriber
                    // at 1012 gives 12, which is at least 10, so it yields to other messages and
                    // resumes on the new one.
                    if (!sendMessage(obtainMessage())) {
                        throw new EventBusException("Could not send handler message");
                    }
                    rescheduled = true;
                    return;
                }
            }
        } finally {
            // Stays true only when a follow-up message was queued. An empty queue clears it under the
            // lock and an exception clears it here, so the next enqueue sends a new message.
            if (!drained) {
                this.handlerActive = rescheduled;
            }
        }
    }
}
