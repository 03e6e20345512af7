/*
 * Accumulates long counts per key in insertion order; append adds to that key's running total and
 * returns this, so calls can be chained.
 */
package org.cyberix.radius.nbi.object.statistics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts per key.
 */
public class MapCounter<K> {
    private final Map<K, AtomicLong> map = new LinkedHashMap<>();

    public MapCounter<K> append(K key, long count) {
        // The first append for a key creates its counter at 0 before adding, so appending 3 and
        // then 4 to one key leaves 7.
        map.computeIfAbsent(key, k -> new AtomicLong()).addAndGet(count);
        return this;
    }

    public Map<K, AtomicLong> getMap() {
        return map;
    }

    /** The mean count over the keys; 0 without keys. */
    public Double average() {
        return map.values().stream().mapToLong(AtomicLong::get).average().orElse(0);
    }
}
