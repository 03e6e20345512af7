/*
 * Times the steps of MAC authentication with Micrometer timers: subnet retrieval, MAC lookup, the
 * sim-use and auth-session requests, the common, group and user checks, and the group and user
 * appends. The timers are registered once in init, and each accessor wraps its timer in a new
 * TimerMeasurer.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer
import org.cyberix.softwlc.pcrf.vertx.metrics.util.TimerMeasurer

/**
 * MacAuth common metrics
 */
class MacAuthMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val retrieveSubnet: Timer
    private val findMac: Timer

    private val simUse: Timer
    private val checkCommon: Timer
    private val checkGroup: Timer
    private val checkUser: Timer

    private val appendGroup: Timer
    private val appendUser: Timer

    private val authSessionRequest: Timer

    init {
        val prefix = "MacAuth."

        // Timers that share a meter name, such as "MacAuth.check" or "MacAuth.request", differ
        // only by tag value. The tag key stays the same within each name, which registries such as
        // Prometheus require.
        retrieveSubnet = registry.timer(prefix + "retrieve", "retrievable", "subnet")
        findMac = registry.timer(prefix + "find", "findable", "mac")

        simUse = registry.timer(prefix + "request", "request", "sim.use")
        checkCommon = registry.timer(prefix + "check", "checkable", "common")
        checkGroup = registry.timer(prefix + "check", "checkable", "group")
        checkUser = registry.timer(prefix + "check", "checkable", "user")

        appendGroup = registry.timer(prefix + "append", "appendable", "group")
        appendUser = registry.timer(prefix + "append", "appendable", "user")

        authSessionRequest = registry.timer(prefix + "request", "request", "auth.session")
    }

    /**
     * A new wrapper is built on every call, while the underlying Timer is the same one each time.
     */
    fun retrieveSubnet() = TimerMeasurer(retrieveSubnet)
    fun findMac() = TimerMeasurer(findMac)
    fun simUse() = TimerMeasurer(simUse)
    fun checkCommon() = TimerMeasurer(checkCommon)
    fun checkGroup() = TimerMeasurer(checkGroup)
    fun checkUser() = TimerMeasurer(checkUser)
    fun appendGroup() = TimerMeasurer(appendGroup)
    fun appendUser() = TimerMeasurer(appendUser)
    fun authSessionRequest() = TimerMeasurer(authSessionRequest)
}
