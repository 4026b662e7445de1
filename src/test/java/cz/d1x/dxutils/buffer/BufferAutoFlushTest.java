/*
 * Checks that BufferAutoFlush flushes its MemoryBuffer at once on start and then after each delay,
 * rejects a second start or stop, and that a stopped thread flushes nothing more. The strategy
 * records the calling thread and queues a thread-name-plus-values string, so the test can wait for
 * flushes made on another thread.
 */
package cz.d1x.dxutils.buffer;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static cz.d1x.dxutils.buffer.MemoryBufferTest.v;
import static org.junit.Assert.*;

public class BufferAutoFlushTest {

    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    /**
     * Volatile because the flushing thread writes it and the test thread reads it.
     */
    private volatile Thread flusher;
    private final MemoryBuffer<String, MemoryBufferTest.Value> buffer = new MemoryBuffer<>((key, values) -> {
        flusher = Thread.currentThread();
        calls.add(flusher.getName() + ":" + values);
    }, "buf");
    private final BufferAutoFlush autoFlush = new BufferAutoFlush(buffer);

    @Test
    public void flushesAtOnceThenAfterEachDelayUntilStopped() throws Exception {
        buffer.put("a", v(1));
        assertTrue(autoFlush.startFlushing(1, TimeUnit.HOURS));
        assertEquals("auto-flushed[buf]:[1]", calls.poll(5, TimeUnit.SECONDS));
        assertFalse(autoFlush.startFlushing(1, TimeUnit.HOURS));
        buffer.put("a", v(2));
        assertTrue(autoFlush.stopFlushing());
        assertFalse(autoFlush.stopFlushing());
        // Ends the hour-long sleep; the stopped thread must then leave without flushing.
        Thread stopped = flusher;
        stopped.interrupt();
        stopped.join(5000);
        assertFalse(stopped.isAlive());
        assertTrue(calls.isEmpty());

        // The short delay lets the later put of 3 be flushed without a long wait.
        assertTrue(autoFlush.startFlushing(10, TimeUnit.MILLISECONDS));
        assertEquals("auto-flushed[buf]:[2]", calls.poll(5, TimeUnit.SECONDS));
        buffer.put("a", v(3));
        assertEquals("auto-flushed[buf]:[3]", calls.poll(5, TimeUnit.SECONDS));
        assertTrue(autoFlush.stopFlushing());
    }
}
