/*
 * Keeps a reverse lookup from a derived index key to the set of cache keys that map to it, so all
 * entries of one group can be found without scanning the cache. Only the listener registered in
 * the constructor fills it. That listener adds a key on put, drops it on remove, expiry or
 * eviction, and clears everything on removeAll. Buckets are concurrent sets inside a
 * ConcurrentHashMap and change only inside compute, so listener threads and readers can run at the
 * same time.
 */
package org.cyberix.softwlc.apb.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListenerAdapter;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Index of cache keys, grouped by an index key derived from each cache key.
 * Kept in sync with the cache through its event notifications.
 */
public class Index<I, C> {
    /**
     * Emptied buckets are removed, so size counts only index keys that still have at least one
     * cache key.
     */
    private final Map<I, Set<C>> index = new ConcurrentHashMap<>();
    private final Function<C, I> indexKeyMapper;

    public Index(Ehcache cache, Function<C, I> indexKeyMapper) {
        this.indexKeyMapper = indexKeyMapper;
        cache.getCacheEventNotificationService().registerListener(new IndexPopulatingCacheListener());
    }

    /**
     * Returns a read-only view of the live bucket, so later events can change it. An unknown index
     * key gives an empty set.
     */
    public Set<C> get(I key) {
        return Optional.ofNullable(index.get(key))
                .map(Collections::unmodifiableSet).orElseGet(Collections::emptySet);
    }

    /**
     * Copies the union of buckets into a new set and skips unknown index keys. Example: a→{k1,k2}
     * and b→{k3} give getAll([a,c]) = {k1,k2}.
     */
    public Set<C> getAll(Collection<I> indexKeys) {
        return indexKeys.stream()
                .map(index::get)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    public int size() {
        return index.size();
    }

    private void put(Element element) {
        C cacheKey = cacheKeyOf(element);
        // A repeated put for the same key adds nothing new, because the bucket is a set.
        index.compute(indexKeyOf(cacheKey), (key, cacheKeysBucket) -> {
            Set<C> bucket = ObjectUtils.defaultIfNull(cacheKeysBucket, ConcurrentHashMap.newKeySet());
            bucket.add(cacheKey);
            return bucket;
        });
    }

    private void remove(Element element) {
        C cacheKey = cacheKeyOf(element);
        // Returning null from compute deletes the mapping, so a bucket that becomes empty
        // disappears.
        index.compute(indexKeyOf(cacheKey), (key, cacheKeysBucket) -> {
            if (cacheKeysBucket != null) {
                cacheKeysBucket.remove(cacheKey);
                if (!cacheKeysBucket.isEmpty()) {
                    return cacheKeysBucket;
                }
            }
            return null;
        });
    }

    private void removeAll() {
        index.clear();
    }

    private I indexKeyOf(C staKey) {
        return indexKeyMapper.apply(staKey);
    }

    private C cacheKeyOf(Element element) {
        return (C) element.getObjectKey();
    }

    private final class IndexPopulatingCacheListener extends CacheEventListenerAdapter {
        @Override
        public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
            put(element);
        }

        @Override
        public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
            remove(element);
        }

        @Override
        public void notifyElementExpired(Ehcache cache, Element element) {
            remove(element);
        }

        @Override
        public void notifyElementEvicted(Ehcache cache, Element element) {
            remove(element);
        }

        @Override
        public void notifyRemoveAll(Ehcache cache) {
            removeAll();
        }
    }
}
