/*
 * Owns a Prometheus registry for PCRF process meters and wires it, together with the registry
 * taken from MapLoaderMetrics, into Micrometer's global Metrics composite. Setup runs once, on
 * first access to the object: both registries get the common tag application=PCRF and are added
 * globally, then JVM and system binders attach to the PCRF registry only. get hands out the PCRF
 * registry, while the other is reachable only through the global composite.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Metrics
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics
import io.micrometer.core.instrument.binder.system.ProcessorMetrics
import io.micrometer.core.instrument.binder.system.UptimeMetrics
import io.micrometer.prometheus.PrometheusConfig
import io.micrometer.prometheus.PrometheusMeterRegistry
import org.cyberix.softwlc.hazelcast.metrics.MapLoaderMetrics

object PcrfMeterRegistries {
    private var pcrfMeterRegistry = PrometheusMeterRegistry(PrometheusConfig.DEFAULT)
    private var hazelcastMeterRegistry: PrometheusMeterRegistry = MapLoaderMetrics.METRIC_REGISTRY

    init {
        // Common tags are configured before the binders below register their meters, because
        // Micrometer meter filters apply only to meters registered afterwards.
        initRegistries()
        ClassLoaderMetrics().bindTo(pcrfMeterRegistry)
        JvmMemoryMetrics().bindTo(pcrfMeterRegistry)
        JvmThreadMetrics().bindTo(pcrfMeterRegistry)
        JvmGcMetrics().bindTo(pcrfMeterRegistry)
        ProcessorMetrics().bindTo(pcrfMeterRegistry)
        FileDescriptorMetrics().bindTo(pcrfMeterRegistry)
        UptimeMetrics().bindTo(pcrfMeterRegistry)
    }

    private fun initRegistries() {
        pcrfMeterRegistry.config().commonTags("application", "PCRF")
        hazelcastMeterRegistry.config().commonTags("application", "PCRF")

        // Register both registries in the global Metrics registry
        Metrics.addRegistry(pcrfMeterRegistry)
        Metrics.addRegistry(hazelcastMeterRegistry)
    }

    fun get(): MeterRegistry {
        return pcrfMeterRegistry
    }
}
