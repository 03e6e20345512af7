/*
 * Counts cache misses in the shared Prometheus registry. The counter is named cache_misses and
 * tagged with the implementing map's name, so each map gets its own series.
 */
package org.cyberix.softwlc.apb.cache.hazelcast.loaders.metrics;

import io.micrometer.prometheus.PrometheusMeterRegistry;

import org.cyberix.softwlc.apb.service.ApplicationContext;

public interface MapLoaderMetrics {

    /**
     * Read from ApplicationContext when the interface is initialized, so the context's metrics
     * must exist by then.
     */
    PrometheusMeterRegistry METRIC_REGISTRY = ApplicationContext.getInstance().getMetrics().getRegistry();
    String MISSES_METRIC = "misses";

    String TAG_CACHE = "cache";

    String getMapName();

    default void metricMiss() {
        METRIC_REGISTRY.counter(field(MISSES_METRIC), TAG_CACHE, getMapName()).increment();
    }

    static String field(String metricId) {
        return "cache_" + metricId;
    }
}
