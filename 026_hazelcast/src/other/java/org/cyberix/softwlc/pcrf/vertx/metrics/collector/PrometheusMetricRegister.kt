/*
 * Registers a new HazelcastCollector in a given Prometheus registry inside a Vert.x future,
 * returned as an RxJava Single that completes once registration finishes.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics.collector

import io.prometheus.client.CollectorRegistry
import io.vertx.rxjava.core.Future
import rx.Single

class PrometheusMetricRegister {


    companion object {
        /**
         * Register hazelcast collector in the given registry
         */
        fun register(registry: CollectorRegistry): Single<Unit> {
            return Future.future<Unit> {
                HazelcastCollector().register(registry)
                it.complete()
            }.rxSetHandler()
        }
    }
}
