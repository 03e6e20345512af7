/*
 * Holds a single Prometheus-backed Micrometer registry, created with default config on first use
 * of the object, and returns it as MeterRegistry.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.prometheus.PrometheusConfig
import io.micrometer.prometheus.PrometheusMeterRegistry

/**
 * Default metric registry for PCRF application
 */
object DefaultPcrfMeterRegistry {
    private val prometheusMeterRegistry: PrometheusMeterRegistry = PrometheusMeterRegistry(PrometheusConfig.DEFAULT)

    fun get(): MeterRegistry = prometheusMeterRegistry
}
