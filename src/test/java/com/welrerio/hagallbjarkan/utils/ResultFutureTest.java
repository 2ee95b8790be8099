/*
 * Two pool threads block in ResultFuture.getValue before a value exists, and one setValue must
 * release both with the same string.
 */
package com.welrerio.hagallbjarkan.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ResultFutureTest {

    @Test
    public void everyWaiterGetsTheValueOnceItIsSet() throws Exception {
        ResultFuture<String> future = new ResultFuture<>();
        ExecutorService waiters = Executors.newFixedThreadPool(2);
        Future<String> first = waiters.submit(() -> future.getValue());
        Future<String> second = waiters.submit(() -> future.getValue());
        // The pause lets both waiters reach getValue before the value is set.
        Thread.sleep(300);

        future.setValue("reply");

        // The two-second bound turns a waiter that never wakes into a timeout rather than a hung
        // test.
        assertEquals("reply", first.get(2, TimeUnit.SECONDS));
        assertEquals("reply", second.get(2, TimeUnit.SECONDS));
        waiters.shutdownNow();
    }
}
