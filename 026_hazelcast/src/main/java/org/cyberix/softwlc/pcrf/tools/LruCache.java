package org.cyberix.softwlc.pcrf.tools;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map that drops its least recently used entry past the given size. */
public class LruCache<K, V> extends LinkedHashMap<K, V> {

    private final int maxSize;

    public LruCache(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
