/*
 * Builds one Caffeine cache for each top-level key of a Typesafe config and hands the caches out
 * by name. Each cache is limited by its optional maxSize, maxWeight, timeToLive and timeToIdle
 * settings. The per-name configs are kept so that getCache with a removal listener can rebuild a
 * cache from the same settings and replace the registered one. When maxWeight is set, entry
 * weights come from a deep object size measured by the first of three SizeOf strategies that can
 * be created.
 */
package org.cyberix.softwlc.notification.service.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigMemorySize;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ehcache.sizeof.SizeOf;
import org.ehcache.sizeof.impl.AgentSizeOf;
import org.ehcache.sizeof.impl.ReflectionSizeOf;
import org.ehcache.sizeof.impl.UnsafeSizeOf;
import org.jetbrains.annotations.NotNull;

public class CacheManager {

    private static final Logger logger = LogManager.getFormatterLogger();

    private final Map<String, Cache> cacheRegistry = new HashMap<>();
    private final Map<String, Config> configRegistry = new HashMap<>();
    /**
     * Field initializers run before the constructor body, so sizeOf is ready when the constructor
     * builds the weighted caches.
     */
    private final SizeOf sizeOf = obtainSizeOf();

    public CacheManager(Config config) {
        Objects.requireNonNull(config, "Caffeine configuration is null");

        // Every root key must map to an object, because getConfig throws for any other value type.
        config.root().forEach((name, conf) -> {
            cacheRegistry.put(name, createCache(config.getConfig(name)));
            configRegistry.put(name, config.getConfig(name));
        });
    }

    public <K, V> Cache<K, V> getCache(String name) throws NullPointerException {
        // An unknown name fails here with a NullPointerException that names the cache, not with a
        // null result.
        return Objects.requireNonNull(cacheRegistry.get(name), "Configuration missing for cache " + name);
    }

    private Cache createCache(Config config) {
        return configureCache(config).build();
    }

    /**
     * Пересоздаёт кэш по его конфигурации с заданным RemovalListener
     * (уведомления при удалении записи, например, при истечении таймаута жизни)
     * и заменяет им ранее созданный кэш с тем же именем.
     */
    public <K, V> Cache<K, V> getCache(String name, RemovalListener<? super K, ? super V> removalListener) {
        // An unknown name yields a null config, which then fails with a NullPointerException
        // inside configureCache.
        Config config = configRegistry.get(name);

        Caffeine<Object, Object> builder = configureCache(config);

        builder.removalListener(removalListener);
        Cache cache = builder.build();

        // The new cache starts empty. Entries in the old cache are not carried over, and callers
        // still holding the old instance keep using it.
        cacheRegistry.put(name, cache);
        return cache;
    }

    private Caffeine<Object, Object> configureCache(Config config) {
        Caffeine<Object, Object> builder = Caffeine.newBuilder();
        // Caffeine refuses to build with both maximumSize and maximumWeight, so a cache config can
        // use only one of maxSize and maxWeight.
        if (config.hasPath("maxSize")) {
            int size = config.getInt("maxSize");
            builder.maximumSize(size);
        }
        if (config.hasPath("maxWeight")) {
            ConfigMemorySize maxWeight = config.getMemorySize("maxWeight");
            // HOCON sizes use powers of two, so maxWeight = 10M becomes 10485760 bytes, measured
            // against the deep size of each value. Keys are not weighed.
            builder.maximumWeight(maxWeight.toBytes())
                    .weigher((key, value) -> (int) sizeOf.deepSizeOf(value));
        }
        if (config.hasPath("timeToLive")) {
            Duration timeToLive = config.getDuration("timeToLive");
            // timeToLive and timeToIdle may both be set; an entry then expires on whichever limit
            // it reaches first.
            builder.expireAfterWrite(timeToLive);
        }
        if (config.hasPath("timeToIdle")) {
            Duration timeToIdle = config.getDuration("timeToIdle");
            builder.expireAfterAccess(timeToIdle);
        }
        return builder;
    }

    @NotNull
    private SizeOf obtainSizeOf() {
        SizeOf instance;
        // Falls back from the agent to Unsafe to reflection, logging each failure; the reflection
        // strategy is the last resort and is not guarded.
        try {
            instance = new AgentSizeOf();
        } catch (Exception e1) {
            logger.warn("Failed to obtain AgentSizeOf: " + e1.getMessage());
            try {
                instance = new UnsafeSizeOf();
            } catch (Exception e2) {
                logger.warn("Failed to obtain UnsafeSizeOf: " + e2.getMessage());
                instance = new ReflectionSizeOf();
            }
        }
        logger.info("Using " + instance.getClass().getSimpleName());
        return instance;
    }
}
