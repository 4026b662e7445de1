/*
 * Lets callers run a Supplier under the read or the write half of one ReentrantReadWriteLock
 * without pairing lock and unlock themselves. Both paths go through one helper that takes the
 * lock, runs the action and releases the lock in finally, so an action that throws still frees it.
 */
package cz.d1x.dxutils.lock;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * Read-write lock that runs actions under its read or its write lock.
 */
public class Lock {

    private final ReentrantReadWriteLock lock;

    /**
     * Creates a lock with given fairness.
     */
    public Lock(boolean fair) {
        this.lock = new ReentrantReadWriteLock(fair);
    }

    /**
     * Runs the action under the read lock and returns its result.
     */
    public <T> T read(Supplier<T> action) {
        return locked(lock.readLock(), action);
    }

    /**
     * Runs the action under the write lock and returns its result.
     */
    public <T> T write(Supplier<T> action) {
        return locked(lock.writeLock(), action);
    }

    private static <T> T locked(java.util.concurrent.locks.Lock lock, Supplier<T> action) {
        // Taken before the try, so finally only unlocks a lock this thread holds.
        lock.lock();
        try {
            return action.get();
        } finally {
            lock.unlock();
        }
    }
}
