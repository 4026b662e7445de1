/*
 * Checks Lock in three phases on helper threads tied by latches: a held write lock keeps out a
 * reader and a writer until released, two readers hold the read lock together, and a throwing
 * write action still frees the lock. count and await return booleans so they serve as action
 * results joined with &&.
 */
package cz.d1x.dxutils.lock;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class LockTest {

    private final Lock lock = new Lock(true);

    @Test
    public void writeExcludesOthersReadsShareAndThrowingActionFreesLock() throws Exception {
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch leave = new CountDownLatch(1);
        CountDownLatch entered = new CountDownLatch(2);
        start(() -> lock.write(() -> {
            writing.countDown();
            return await(leave);
        }));
        assertTrue(await(writing));
        start(() -> lock.read(() -> count(entered)));
        start(() -> lock.write(() -> count(entered)));
        // While the first writer holds the lock neither waiter can count down, so this times out
        // and returns false.
        assertFalse(entered.await(300, TimeUnit.MILLISECONDS));
        leave.countDown();
        assertTrue(await(entered));

        CountDownLatch reading = new CountDownLatch(2);
        start(() -> lock.read(() -> count(reading) && await(reading)));
        // Each reader counts and then waits for the other, so this is true only if both hold the
        // read lock at once; otherwise it times out after 5 seconds.
        assertTrue(lock.read(() -> count(reading) && await(reading)));

        try {
            lock.write(() -> {
                throw new IllegalStateException();
            });
            fail();
        } catch (IllegalStateException expected) {
            CountDownLatch after = new CountDownLatch(1);
            // Another thread can take the write lock only if the throwing action released it.
            start(() -> lock.write(() -> count(after)));
            assertTrue(await(after));
        }
    }

    private static void start(Runnable action) {
        new Thread(action).start();
    }

    private static boolean count(CountDownLatch latch) {
        latch.countDown();
        return true;
    }

    private static boolean await(CountDownLatch latch) {
        try {
            return latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
