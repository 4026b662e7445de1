/*
 * Drives MemoryBuffer through a strategy that logs each flush as key=values and collects every
 * flushed value, covering flush of all or some keys, flush triggered by a value, remove and clear,
 * and concurrent use. Value prints as its number, so logs read like a=[1, 2, 5]; v is shared with
 * BufferAutoFlushTest.
 */
package cz.d1x.dxutils.buffer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class MemoryBufferTest {

    static class Value implements Bufferable {
        final int number;
        final boolean flushes;

        Value(int number, boolean flushes) {
            this.number = number;
            this.flushes = flushes;
        }

        public boolean invokesFlush() {
            return flushes;
        }

        public String toString() {
            return String.valueOf(number);
        }
    }

    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final List<Value> flushed = Collections.synchronizedList(new ArrayList<>());
    private final MemoryBuffer<String, Value> buffer = new MemoryBuffer<>((key, values) -> {
        calls.add(key + "=" + values);
        flushed.addAll(values);
    });

    static Value v(int number) {
        return new Value(number, false);
    }

    @Test
    public void flushAllHandsOnEachKeyOnceInPutOrder() {
        buffer.put("a", v(1), v(2));
        buffer.put("b", Arrays.asList(v(3), v(4)));
        buffer.put("a", v(5));
        buffer.flush();
        // Compared as sets because the order of keys is not asserted; the second flush finds
        // nothing and adds no call.
        assertEquals(new HashSet<>(Arrays.asList("a=[1, 2, 5]", "b=[3, 4]")), new HashSet<>(calls));
        buffer.flush();
        assertEquals(2, calls.size());
    }

    @Test
    public void flushOfKeysLeavesOthersBuffered() {
        buffer.put("a", v(1));
        buffer.put("b", v(2));
        // A key that was never put adds no call.
        buffer.flush("a", "never-put");
        assertEquals(Arrays.asList("a=[1]"), calls);
        buffer.flush();
        assertEquals(Arrays.asList("a=[1]", "b=[2]"), calls);
    }

    @Test
    public void valueThatInvokesFlushFlushesItsKeyAtOnce() {
        buffer.put("a", v(1));
        buffer.put("b", v(2));
        // Value 4 invokes flush, so a is handed on with everything buffered, including 5 from the
        // same put, while b stays buffered.
        buffer.put("a", v(3), new Value(4, true), v(5));
        assertEquals(Arrays.asList("a=[1, 3, 4, 5]"), calls);
    }

    @Test
    public void removeAndClearFlushAndDropKeys() {
        buffer.put("a", v(1));
        buffer.put("b", v(2));
        buffer.remove("a");
        assertEquals(Arrays.asList("a=[1]"), calls);
        buffer.put("a", v(3));
        buffer.clear();
        // Clear hands on the remaining a=[3] and b=[2] before dropping them, so the next flush
        // adds nothing.
        assertEquals(new HashSet<>(Arrays.asList("a=[1]", "a=[3]", "b=[2]")), new HashSet<>(calls));
        buffer.flush();
        assertEquals(3, calls.size());
    }

    @Test
    public void putsDuringFlushesAndRemovesReachStrategyExactlyOnce() throws Exception {
        ExecutorService putters = Executors.newFixedThreadPool(4);
        for (int t = 0; t < 4; t++) {
            // Thread t puts the distinct range t*5000 up to t*5000+4999, spread over keys k0, k1
            // and k2.
            int first = t * 5000;
            putters.execute(() -> {
                for (int i = first; i < first + 5000; i++) {
                    buffer.put("k" + i % 3, v(i));
                }
            });
        }
        putters.shutdown();
        for (int i = 0; i < 100000 && !putters.isTerminated(); i++) {
            buffer.flush();
            buffer.remove("k" + i % 3);
        }
        assertTrue(putters.awaitTermination(30, TimeUnit.SECONDS));
        buffer.flush();
        // Value has no equals, so the set counts distinct objects; 20000 of each means no value
        // was lost or flushed twice.
        assertEquals(20000, flushed.size());
        assertEquals(20000, new HashSet<>(flushed).size());
    }
}
