package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry

/**
 * Base vertx metrics
 */
open class MetricsBase(private var register: MeterRegistry)
