/*
 * Adapts a Micrometer timer to the start/stop contract using wall-clock milliseconds: time()
 * resets the start, each stop() records the span since it, and stop() without time() measures from
 * construction.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics.util

import java.util.concurrent.TimeUnit

class TimerMeasurer(private val timer: io.micrometer.core.instrument.Timer) : Timer {
    private var startTime: Long = System.currentTimeMillis()
    private var endTime: Long = System.currentTimeMillis()

    override fun time(): TimerMeasurer {
        startTime = System.currentTimeMillis()
        return this
    }

    override fun stop() {
        endTime = System.currentTimeMillis()
        timer.record(endTime - startTime, TimeUnit.MILLISECONDS)
    }
}
