/*
 * Tags every meter with application=NGW twice over: the constructor adds it to the injected
 * registry's config, and a static bean publishes a meter filter carrying the same tag.
 */
package org.cyberix.softwlc.notification.service.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.config.MeterFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class MetricsRegistry {

    @Autowired
    public MetricsRegistry(MeterRegistry registry) {
        registry.config().commonTags("application", "NGW");
    }

    /**
     * Being static, this bean method can be called by Spring without first creating this
     * component.
     */
    @Bean
    public static MeterFilter commonTagsMeterFilter() {
        return MeterFilter.commonTags(Tags.of("application", "NGW"));
    }
}
