/*
 * Registers five Micrometer timers, each named with a ProcessAuthUserSession. prefix, on the
 * registry passed in and exposes each through a same-named accessor.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

class ProcessAuthUserSessionMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val authUserTariff: Timer
    private val authUserInterval: Timer
    private val authUserMacUpdate: Timer
    private val userMapSet: Timer
    private val userMapGet: Timer

    init {
        // Names are prefix plus suffix, e.g. ProcessAuthUserSession.auth.user.mac.update;
        // registry.timer returns the existing timer for an already registered name, so several
        // instances on one registry share the same timers.
        val prefix = "ProcessAuthUserSession."
        authUserTariff = registry.timer(prefix + "auth.user.tariff")
        authUserInterval = registry.timer(prefix + "auth.user.interval")
        authUserMacUpdate = registry.timer(prefix + "auth.user.mac.update")
        userMapSet = registry.timer(prefix + "user.map.set")
        userMapGet = registry.timer(prefix + "user.map.get")
    }

    fun authUserTariff(): Timer = authUserTariff

    fun authUserInterval(): Timer = authUserInterval

    fun userMapSet(): Timer = userMapSet

    fun userMapGet(): Timer = userMapGet

    fun authUserMacUpdate(): Timer = authUserMacUpdate
}
