/*
 * Adds the common tag application=Papaya to the Spring-managed MeterRegistry, so every meter
 * registered through it, including those from CounterMetrics, carries that tag.
 */
package org.cyberix.softwlc.papaya.monitoring

import io.micrometer.core.instrument.MeterRegistry
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class MetricConfiguration {
    @Bean
    fun metricsCommonTags(): MeterRegistryCustomizer<MeterRegistry>? {
        // The tag key comes from MetricTag.application, so renaming that constant changes the
        // exported tag key.
        return MeterRegistryCustomizer<MeterRegistry> { registry: MeterRegistry ->
            registry.config().commonTags(
                MetricTag.application.name, "Papaya"
            )
        }
    }
}
