/*
 * Declares storage of Bufferable values under keys, with put, flush, clear and remove operations.
 */
package cz.d1x.dxutils.buffer;

import java.util.Collection;

public interface Buffer<K, V extends Bufferable> {

    void put(K key, V... values);

    void put(K key, Collection<V> values);

    void flush();

    void flush(K... keys);

    void clear();

    void remove(K... keys);

}
