/*
 * Runs a task or value supplier under a shared read lock or an exclusive write lock, both from one
 * reentrant read-write lock per instance. The blocking variants wait for the lock and return null
 * for a null supplier; the try variants skip the work when the lock is busy and return the given
 * default instead. Every variant releases the lock before returning, also when the task throws.
 */
package com.welrerio.hagallbjarkan.utils;

import androidx.core.util.Supplier;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockUtils {

    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    public void readLock(Runnable run) {
        Lock lock = readWriteLock.readLock();
        try {
            lock.lock();
            // The null check comes after locking, so a null task still takes and releases the
            // lock.
            if (run == null) {
                return;
            }
            run.run();
        } finally {
            lock.unlock();
        }
    }

    public void readTryLock(Runnable run) {
        Lock lock = readWriteLock.readLock();
        // tryLock returns at once; when the lock cannot be taken now, the task is skipped with no
        // signal to the caller.
        if (lock.tryLock()) {
            if (run == null) {
                // Released here because this check sits outside the try/finally below.
                lock.unlock();
                return;
            }
            try {
                run.run();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Waits until no other thread holds the read or write lock; a thread holding only the read
     * lock waits here forever, since the read lock cannot be upgraded.
     */
    public void writeLock(Runnable run) {
        Lock lock = readWriteLock.writeLock();
        try {
            lock.lock();
            if (run == null) {
                return;
            }
            run.run();
        } finally {
            lock.unlock();
        }
    }

    public void writeTryLock(Runnable run) {
        Lock lock = readWriteLock.writeLock();
        if (lock.tryLock()) {
            if (run == null) {
                lock.unlock();
                return;
            }
            try {
                run.run();
            } finally {
                lock.unlock();
            }
        }
    }

    public <T> T readLock(Supplier<T> run) {
        Lock lock = readWriteLock.readLock();
        try {
            lock.lock();
            if (run == null) {
                return null;
            }
            return run.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The default comes back both when the lock is busy and when the supplier is null, so callers
     * cannot tell these cases apart.
     */
    public <T> T readTryLock(Supplier<T> run, T def) {
        Lock lock = readWriteLock.readLock();
        if (lock.tryLock()) {
            if (run == null) {
                lock.unlock();
                return def;
            }
            try {
                return run.get();
            } finally {
                lock.unlock();
            }
        }
        return def;
    }

    public <T> T writeLock(Supplier<T> run) {
        Lock lock = readWriteLock.writeLock();
        try {
            lock.lock();
            if (run == null) {
                return null;
            }
            return run.get();
        } finally {
            lock.unlock();
        }
    }

    public <T> T writeTryLock(Supplier<T> run, T def) {
        Lock lock = readWriteLock.writeLock();
        if (lock.tryLock()) {
            if (run == null) {
                lock.unlock();
                return def;
            }
            try {
                return run.get();
            } finally {
                lock.unlock();
            }
        }
        return def;
    }

}
