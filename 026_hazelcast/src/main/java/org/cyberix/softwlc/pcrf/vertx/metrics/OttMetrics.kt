/*
 * Counts OTT messages received, processed and failed, with loggon-specific counters layered on
 * top. The loggon methods raise their own counter and also the matching total, so the totals
 * include loggon traffic.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.Counter
import io.micrometer.core.instrument.MeterRegistry

/**
 * OTT metrics
 */
class OttMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val received: Counter
    private val processed: Counter
    private val error: Counter

    private val loggonReceived: Counter
    private val loggonAccepted: Counter
    private val loggonRejected: Counter
    private val loggonError: Counter

    init {
        val prefix = "OttMetrics."

        // Each total and its loggon counterpart share a meter name and differ only by tag value.
        // For example, "OttMetrics.processed" is tagged with total, loggon.accepted or
        // loggon.rejected.
        received = registry.counter(prefix + "received", "received", "total")
        processed = registry.counter(prefix + "processed", "processed", "total")
        error = registry.counter(prefix + "error", "error", "total")

        loggonReceived = registry.counter(prefix + "received", "received", "loggon")
        loggonAccepted = registry.counter(prefix + "processed", "processed", "loggon.accepted")
        loggonRejected = registry.counter(prefix + "processed", "processed", "loggon.rejected")
        loggonError = registry.counter(prefix + "error", "error", "loggon")
    }

    /**
     * loggonReceived() already raises this total, so calling both methods for one loggon message
     * counts it twice.
     */
    fun received() {
        this.received.increment()
    }

    fun error() {
        this.error.increment()
    }

    fun loggonReceived() {
        this.received.increment()
        this.loggonReceived.increment()
    }

    /**
     * One call raises exactly one of accepted or rejected, plus the processed total. For example,
     * two accepted loggons and one rejected loggon give accepted 2, rejected 1 and processed total
     * 3.
     */
    fun loggonProcessed(accept: Boolean) {
        if (accept)
            loggonAccepted.increment()
        else
            loggonRejected.increment()

        this.processed.increment()
    }

    fun loggonError() {
        this.loggonError.increment()
        this.error.increment()
    }
}
