/*
 * Tunes Actuator: every metric is tagged with application=jobs, and recent HTTP exchanges are kept
 * in memory for the trace endpoint.
 */
package org.cyberix.softwlc.executor.configuration.actuator;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.boot.actuate.trace.http.HttpTraceRepository;
import org.springframework.boot.actuate.trace.http.InMemoryHttpTraceRepository;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MetricsConfiguration {

    @Bean
    public MeterRegistryCustomizer<MeterRegistry> commonTags() {
        // Applied to the registry before meters are created, so every meter carries the tag.
        return registry -> registry.config().commonTags("application", "jobs");
    }

    @Bean
    public HttpTraceRepository httpTraceRepository() {
        InMemoryHttpTraceRepository inMemoryHttpTraceRepository = new InMemoryHttpTraceRepository();
        // Holds only the 30 latest exchanges; older ones are dropped as new requests arrive.
        inMemoryHttpTraceRepository.setCapacity(30);
        return inMemoryHttpTraceRepository;
    }
}
