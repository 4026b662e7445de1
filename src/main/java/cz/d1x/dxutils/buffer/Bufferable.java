package cz.d1x.dxutils.buffer;

/**
 * Value that can be put into a {@link Buffer}.
 */
public interface Bufferable {

    /**
     * Tells whether putting this value flushes every value buffered for its key at once.
     */
    boolean invokesFlush();

}
