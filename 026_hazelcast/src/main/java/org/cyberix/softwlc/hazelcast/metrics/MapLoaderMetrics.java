package org.cyberix.softwlc.hazelcast.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

/**
 * Counters of a Hazelcast map loader, kept in one registry shared by every loader: a miss is a
 * load from the database, a store a write to it. Both are tagged with the map name.
 */
public interface MapLoaderMetrics {

    PrometheusMeterRegistry METRIC_REGISTRY = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

    static String field(String name) {
        return "pcrf.hazelcast.loader." + name;
    }

    String getMapName();

    default void metricMiss() {
        counter("miss").increment();
    }

    default void metricStore() {
        counter("store").increment();
    }

    private Counter counter(String name) {
        return METRIC_REGISTRY.counter(field(name), "cache", String.valueOf(getMapName()));
    }
}
