/*
 * Keeps values per key in a HashMap of Data entries; each entry has its own Lock and a map-level
 * Lock guards the map itself. put appends to a key's list and flushes that key when any new value
 * reports invokesFlush. A flush copies and empties a key's list under the entry lock, then hands
 * the copy to the KeyFlushStrategy. Removal takes the entry out of the map first, then drains and
 * flushes it the same way.
 */
package cz.d1x.dxutils.buffer;

import cz.d1x.dxutils.lock.Lock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoryBuffer<K, V extends Bufferable> implements Buffer<K, V> {

    /**
     * A flush leaves the key in the map with an empty list; only remove and clear take keys out.
     */
    private final Map<K, Data> dataMap = new HashMap<>();
    private final Lock dataMapLock = new Lock(true);
    private final KeyFlushStrategy<K,V> flushStrategy;
    private final String name;

    public MemoryBuffer(KeyFlushStrategy<K,V> flushStrategy) {
        this.flushStrategy = flushStrategy;
        this.name = "memory-buffer";
    }

    public MemoryBuffer(KeyFlushStrategy<K,V> flushStrategy, String name) {
        this.flushStrategy = flushStrategy;
        this.name = name;
    }

    @Override
    public void put(K key, V... values) {
        put(key, Arrays.asList(values));
    }

    @Override
    public void put(K key, Collection<V> values) {
        // Read lock first. The write lock is taken only for a new key, and computeIfAbsent makes
        // concurrent puts of that key share one Data. Values are added while the map lock is
        // held, so a remove or clear cannot take the Data out of the map before they are in it.
        Data data = dataMapLock.read(() -> {
            Data existing = dataMap.get(key);
            if (existing != null) {
                existing.lock.write(() -> existing.values.addAll(values));
            }
            return existing;
        });
        if (data == null) {
            dataMapLock.write(() -> {
                Data created = dataMap.computeIfAbsent(key, k -> new Data());
                return created.lock.write(() -> created.values.addAll(values));
            });
        }
        // Checked after the values are stored, so the triggering value is already in the list that
        // flush(key) drains.
        if (values.stream().anyMatch(Bufferable::invokesFlush)) {
            flush(key);
        }
    }

    @Override
    public void flush() {
        // Keys are copied under the read lock, so the map is not iterated while a put writes to
        // it.
        doFlush(
                dataMapLock.read(() -> new HashSet<>(dataMap.keySet()))
        );
    }

    @Override
    public void flush(K... keys) {
        doFlush(new HashSet<>(Arrays.asList(keys)));
    }

    @Override
    public void clear() {
        doRemove(
                dataMapLock.read(() -> new HashSet<>(dataMap.keySet()))
        );
    }

    @Override
    public void remove(K... keys) {
        // Duplicate keys collapse in the set, so each key is handled once per call.
        doRemove(new HashSet<>(Arrays.asList(keys)));
    }

    private void doFlush(Set<K> keys) {
        keys.forEach(key -> {
            Data data = dataMapLock.read(() -> dataMap.get(key));
            if (data != null) {
                List<V> valuesToFlush = getValuesAndClear(data);
                flushIfNotEmpty(key, valuesToFlush);
            }
        });
    }

    private void doRemove(Set<K> keys) {
        keys.forEach(key -> {
            // Removing before draining means a later put creates a new Data rather than adding to
            // this one.
            Data remainingData = dataMapLock.write(() -> dataMap.remove(key));
            if (remainingData != null) {
                List<V> valuesToFlush = getValuesAndClear(remainingData);
                flushIfNotEmpty(key, valuesToFlush);
            }
        });
    }

    @Override
    public String toString() {
        return name;
    }

    private List<V> getValuesAndClear(Data data) {
        return data.lock.write(() -> {
            // Copying and clearing under the same entry lock makes a concurrent put land either in
            // this copy or in the list left for a later flush.
            List<V> actualValuesCopy = new ArrayList<>(data.values);
            data.values.clear();
            return actualValuesCopy;
        });
    }

    private void flushIfNotEmpty(K key, List<V> values) {
        if (values != null && !values.isEmpty()) {
            // Runs without holding either lock, so a slow strategy does not block puts.
            flushStrategy.flushKey(key, values);
        }
    }

    private class Data {
        final Lock lock = new Lock(true);
        final List<V> values = new ArrayList<>();
    }
}
