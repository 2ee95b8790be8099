/*
 * Hands each post to the bus executor as its own task; every enqueue submits one run and every run
 * takes one post, so with a multi-threaded executor posts can run concurrently.
 */
package eventbus;

class BackgroundPoster implements Runnable, Poster {
    private final EventBus eventBus;
    private final PendingPostQueue queue;

    BackgroundPoster(EventBus eventBus) {
        this.eventBus = eventBus;
        this.queue = new PendingPostQueue();
    }

    @Override
    public void enqueue(Subscription subscription, Object event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        this.queue.enqueue(pendingPost);
        this.eventBus.getExecutorService().execute(this);
    }

    @Override
    public void run() {
        PendingPost poll = this.queue.poll();
        if (poll == null) {
            // Fires only if runs outnumber enqueued posts.
            throw new IllegalStateException("No pending post available");
        }
        this.eventBus.invokeSubscriber(poll);
    }
}
