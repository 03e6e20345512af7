/*
 * Points Ktor's Micrometer metrics plugin at the application-wide registry and binds JVM memory,
 * processor, thread, info and heap-pressure meters to it. It also filters out meters for requests
 * answered with 404.
 */
package org.cyberix.softwlc.ott.activator.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.metrics.micrometer.MicrometerMetricsConfig
import io.micrometer.core.instrument.Meter
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics
import io.micrometer.core.instrument.binder.jvm.JvmInfoMetrics
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics
import io.micrometer.core.instrument.binder.system.ProcessorMetrics
import io.micrometer.core.instrument.config.MeterFilter
import org.cyberix.softwlc.ott.activator.appMicrometerRegistry

internal object MicrometerMetricsInstaller : (MicrometerMetricsConfig) -> Unit {

  override fun invoke(config: MicrometerMetricsConfig) {
    config.registry = appMicrometerRegistry
    // The assignment replaces any binders the config held before with exactly these five.
    config.meterBinders = listOf(
      JvmMemoryMetrics(),
      ProcessorMetrics(),
      JvmThreadMetrics(),
      JvmInfoMetrics(),
      JvmHeapPressureMetrics(),
    )
    // Reads config.registry, so it must come after the assignment above. Meters tagged status=404
    // are dropped; meters with no status tag pass.
    config.registry.config().meterFilter(MeterFilter.deny(::isNotFoundStatus))
  }

  /**
   * The tag holds the code as text, so it is compared as a string: "404" gives true and the meter
   * is denied, while "200" or a missing tag gives false.
   */
  private fun isNotFoundStatus(id: Meter.Id): Boolean =
    HttpStatusCode.NotFound.value.toString() == id.getTag("status")

}
