/*
 * Fixes its start at construction; every record call adds the milliseconds since then to the given
 * timer, so repeated calls record growing spans from one start.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics.util

import java.util.concurrent.TimeUnit

class TimerSampleTime {

    private val sampleTime = System.currentTimeMillis()

    fun record(timer: io.micrometer.core.instrument.Timer) {
        val currentTime = System.currentTimeMillis()
        timer.record(currentTime - sampleTime, TimeUnit.MILLISECONDS)
    }
}
