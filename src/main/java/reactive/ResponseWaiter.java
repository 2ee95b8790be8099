/*
 * A single-use handoff built on a one-count CountDownLatch: the first setResult or setError
 * releases the waiter, and any later call only overwrites the stored value.
 */
package reactive;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Lets a thread block until one reply or error has been handed over.
 */
public class ResponseWaiter {
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Volatile so the waiting thread reads the value written by the thread that delivered it.
     */
    private volatile Object result;
    private volatile Throwable error;

    public void setResult(Object result) {
        this.result = result;
        latch.countDown();
    }

    public void setError(Throwable error) {
        this.error = error;
        latch.countDown();
    }

    /**
     * Returns the result, or throws the error, or a TimeoutException after timeoutMs.
     */
    public Object await(long timeoutMs) throws Throwable {
        if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("No response in " + timeoutMs + " ms");
        }
        // The error is checked first, so if both setError and setResult were called, await throws.
        if (error != null) {
            throw error;
        }
        // May be null if setResult was called with null.
        return result;
    }
}
