package cz.d1x.dxutils.buffer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BufferAutoFlush {

    private final Buffer<?,?> buffer;
    private final AtomicBoolean isFlushing = new AtomicBoolean(false);
    private final AtomicInteger starts = new AtomicInteger();

    public BufferAutoFlush(Buffer<?, ?> buffer) {
        this.buffer = buffer;
    }

    /**
     * Starts calling {@link Buffer#flush()} at defined rate.
     * The flushing is performed on new thread until {@link #stopFlushing()} is invoked.
     */
    public boolean startFlushing(long delay, TimeUnit unit) {
        // Only the caller that switches false to true starts a thread; other calls return false.
        boolean startedFlushing = isFlushing.compareAndSet(false, true);
        if (startedFlushing) {
            int start = starts.incrementAndGet();
            new Thread(
                    () -> {
                        // Flushes once at once, then after each delay, until stopped or started
                        // anew. An interrupt is only printed and does not end the loop.
                        while (isFlushing.get() && starts.get() == start) {
                            buffer.flush();
                            try {
                                unit.sleep(delay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }, "auto-flushed[" + buffer + "]"
            ).start();
        }
        return startedFlushing;
    }

    /**
     * Stops currently running flushing thread.
     */
    public boolean stopFlushing() {
        // Returns false if not flushing; the thread exits after its current sleep.
        return isFlushing.compareAndSet(true, false);
    }

}
