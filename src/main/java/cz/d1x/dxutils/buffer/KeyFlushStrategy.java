/*
 * Callback that MemoryBuffer invokes with a key and its drained, non-empty values.
 */
package cz.d1x.dxutils.buffer;

import java.util.List;

public interface KeyFlushStrategy<K, V extends Bufferable> {

    void flushKey(K key, List<V> values);

}
