/*
 * Runs queued subscriber calls on the bus executor, one worker task at a time: enqueue starts a
 * task only while executing is false, and run drains the queue until it stays empty.
 */
package eventbus;

import java.util.logging.Level;

final class AsyncPoster implements Runnable, Poster {
    private final EventBus eventBus;
    private volatile boolean executing;
    private final PendingPostQueue queue;

    AsyncPoster(EventBus eventBus) {
        this.eventBus = eventBus;
        this.queue = new PendingPostQueue();
    }

    @Override
    public void enqueue(Subscription subscription, Object event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        synchronized (this) {
            this.queue.enqueue(pendingPost);
            // The flag is checked and set under the same lock as the emptiness recheck in run, so
            // a post added while the worker is exiting still gets a worker.
            if (!this.executing) {
                this.executing = true;
                this.eventBus.getExecutorService().execute(this);
            }
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Waits up to 1000 ms for new work before trying to stop, which keeps one worker
                // alive across short gaps.
                PendingPost poll = this.queue.poll(1000);
                if (poll == null) {
                    synchronized (this) {
                        poll = this.queue.poll();
                        if (poll == null) {
                            this.executing = false;
                            return;
                        }
                    }
                }
                this.eventBus.invokeSubscriber(poll);
            }
        } catch (InterruptedException e) {
            this.eventBus.getLogger().log(Level.WARNING, Thread.currentThread().getName() + " was interruppted", e);
        } finally {
            this.executing = false;
        }
    }
}
