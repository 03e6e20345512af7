/*
 * Registers three Micrometer timers under the "CheckUserLimitation." prefix once, at construction,
 * and hands out the Timer objects themselves, so callers record durations directly on them.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

/**
 * CheckUserLimitation metrics
 */
class CheckUserLimitationMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val simUseMysqlUser: Timer
    private val simUseMysqlGroup: Timer
    private val simUseSessionCount: Timer

    init {
        val prefix = "CheckUserLimitation."

        simUseMysqlUser = registry.timer(prefix + "sim.use.user")
        simUseMysqlGroup = registry.timer(prefix + "sim.use.group")
        simUseSessionCount = registry.timer(prefix + "sim.use.session.count")
    }

    fun simUseMysqlUser() = simUseMysqlUser
    fun simUseMysqlGroup() = simUseMysqlGroup
    /**
     * Despite its name, this returns the timer named "sim.use.session.count".
     */
    fun simUseMysqlSessionCount() = simUseSessionCount
}
