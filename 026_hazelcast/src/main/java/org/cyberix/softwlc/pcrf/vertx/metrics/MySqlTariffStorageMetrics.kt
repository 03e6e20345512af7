/*
 * Registers connection and select timers for tariff storage under the
 * "MySqlTariffStorageVersion2." prefix. It exposes the raw Timer objects, so callers record
 * durations themselves.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

/**
 * MySqlTariffStorage metrics
 */
class MySqlTariffStorageMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val tariffMysqlConnection: Timer
    private val tariffMysqlSelect: Timer

    init {
        val prefix = "MySqlTariffStorageVersion2."

        // These timers carry no tags, so each name is exactly one meter.
        tariffMysqlConnection = registry.timer(prefix + "tariff.connection")
        tariffMysqlSelect = registry.timer(prefix + "tariff.select")
    }

    fun tariffMysqlConnection() = tariffMysqlConnection
    fun tariffMysqlSelect() = tariffMysqlSelect
}
