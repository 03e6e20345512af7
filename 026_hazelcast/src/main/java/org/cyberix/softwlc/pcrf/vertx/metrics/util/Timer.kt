/*
 * Contract for timing an interval: time() starts it, stop() ends and records it.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics.util

interface Timer {
    fun time(): Timer

    fun stop()
}
