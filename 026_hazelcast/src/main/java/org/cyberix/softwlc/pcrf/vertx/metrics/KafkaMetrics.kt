/*
 * Counts Kafka producer outcomes and circuit-breaker state switches as Micrometer counters. The
 * counters are created once in init and increased by one-line methods.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.Counter
import io.micrometer.core.instrument.MeterRegistry

/**
 * Kafka general metrics
 */
class KafkaMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private var sendSuccess: Counter
    private var sendFailed: Counter
    private var fallbackOpen: Counter
    private var fallbackTimeout: Counter
    private var fallback: Counter

    private var halfOpen: Counter
    private var open: Counter
    private var closed: Counter

    init {
        // All eight counters use only these two meter names and are told apart by a tag. Producer
        // results carry a "type" tag with the values failed, success, fallbackOpen,
        // fallbackTimeout or fallback, and breaker switches carry a "state" tag.
        val producerPrefix = "Kafka.Producer.result"
        val breakerPrefix = "Kafka.CircuitBreaker.switch"

        sendFailed = registry.counter(producerPrefix, "type", "failed")
        sendSuccess = registry.counter(producerPrefix, "type", "success")

        // The fallback outcomes are separate tag values, so a fallback adds nothing to the failed
        // count unless fail() is also called.
        fallbackOpen = registry.counter(producerPrefix, "type", "fallbackOpen")
        fallbackTimeout = registry.counter(producerPrefix, "type", "fallbackTimeout")
        fallback = registry.counter(producerPrefix, "type", "fallback")

        open = registry.counter(breakerPrefix, "state", "open")
        halfOpen = registry.counter(breakerPrefix, "state", "halfOpen")
        closed = registry.counter(breakerPrefix, "state", "closed")
    }

    fun success() = sendSuccess.increment()
    fun fail() = sendFailed.increment()

    fun fallback() = fallback.increment()
    fun fallbackOpen() = fallbackOpen.increment()
    fun fallbackTimeout() = fallbackTimeout.increment()

    /**
     * Each call adds one to the count for that state, so these counters keep totals and not the
     * breaker's current state.
     */
    fun open() = open.increment()
    fun halfOpen() = halfOpen.increment()
    fun closed() = closed.increment()
}
