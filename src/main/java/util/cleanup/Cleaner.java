/*
 * Runs a cleanup action for each registered object once the collector finds it phantom reachable,
 * or earlier when clean() is called directly. register wraps the object in a CleanerRef tied to
 * the shared queue and links it into a list that keeps the reference itself strongly reachable
 * until it is enqueued. The daemon thread blocks on the queue and calls clean() on each dequeued
 * CleanerRef. clean() unlinks under the Cleaner's lock and runs the action only if that unlink
 * succeeded, so the action runs at most once whether the thread or a caller triggers it.
 */
package util.cleanup;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the cleaning action of every registered object in a single daemon
 * cleaner thread once the object has become phantom reachable.<br>
 * Use {@link #getInstance()} to access a singleton instance of the
 * {@link Cleaner}.
 */
public class Cleaner {
    
    private final static Cleaner INSTANCE = new Cleaner();
    private final ReferenceQueue referenceQueue =
            new ReferenceQueue();
    private final Thread cleanerThread = new Thread() {

        @Override
        public void run() {
            for (;;) {
                try {
                    // remove() blocks until the collector enqueues a reference, so the loop waits
                    // without polling.
                    Reference reference = referenceQueue.remove();
                    if (reference instanceof CleanerRef) {
                        ((CleanerRef) reference).clean();
                    }
                } catch (InterruptedException e) {
                    // interrupted: stop the cleaner thread
                    return;
                } catch (Exception ex) {
                    // Any other failure from an action is logged and the loop continues, so one
                    // bad action does not stop later cleanups.
                    Logger.getLogger(Cleaner.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    };
    private CleanerRef head; // head of the list of registered references

    private Cleaner() {
        cleanerThread.setName("JNA Cleaner");
        // Daemon, so this thread never keeps the JVM alive.
        cleanerThread.setDaemon(true);
        cleanerThread.start();
    }

    private synchronized CleanerRef insert(CleanerRef ref) {
        if (head == null) {
            head = ref; 
        } else {
            // New entries go at head: registering A then B gives head=B, B.previous=A, A.next=B.
            ref.setPrevious(head);
            head.setNext(ref);
            head = ref;
        }
        return ref;
    }

    public static Cleaner getInstance() {
        return INSTANCE;
    }

    private synchronized boolean unlink(CleanerRef ref) {
        boolean unlinked = false;
        if (ref == head) {
            // Removing the newest entry moves head back to its predecessor; with A then B,
            // unlinking B leaves head=A and A.next=null.
            head = ref.getPrevious();
            unlinked = true;
        }
        if (ref.getNext() != null) {
            ref.getNext().setPrevious(ref.getPrevious());
        }
        if (ref.getPrevious() != null) {
            ref.getPrevious().setNext(ref.getNext());
        }
        // A reference that still has neighbours was part of the list.
        unlinked = unlinked || ref.getNext() != null || ref.getPrevious() != null;
        ref.setPrevious(null);
        ref.setNext(null);
        return unlinked;
    }

    public synchronized Cleanable register(Object referent, Runnable runnable) {
        return insert(new CleanerRef(this, referent, referenceQueue, runnable));
    }

    public interface Cleanable {

        void clean();
    }

    private static class CleanerRef extends PhantomReference implements Cleanable {

        private final Cleaner owner;
        private final Runnable action;
        private CleanerRef next;
        private CleanerRef previous;

        public CleanerRef(Cleaner cleaner, Object referent, ReferenceQueue queue, Runnable action) {
            super(referent, queue);
            this.owner = cleaner;
            this.action = action;
        }

        @Override
        public void clean() {
            if (owner.unlink(this)) {
                action.run();
            }
        }

        CleanerRef getPrevious() {
            return previous;
        }

        CleanerRef getNext() {
            return next;
        }

        void setPrevious(CleanerRef prev) {
            previous = prev;
        }

        void setNext(CleanerRef next) {
            this.next = next;
        }
        
    }
}
