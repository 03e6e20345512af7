/*
 * Adds the tag application=NGW to every meter in the customized Micrometer registry, so all
 * metrics recorded through it can be filtered by that application tag.
 */
package org.cyberix.softwlc.notification.service.metrics;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MetricsConfiguration {

    @Bean
    public MeterRegistryCustomizer<MeterRegistry> commonTags() {
        return registry -> registry.config().commonTags("application", "NGW");
    }
}
