/*
 * Registers two Spring beans for actuator monitoring: one adds a shared application tag to the
 * meter registry, the other keeps a small in-memory store of recent HTTP exchange traces.
 */
package org.cyberix.softwlc.bruce.scheduler.metrics;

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
		// Common tags go on every meter later registered in this registry, so each counter also
		// carries application=bruce.
		return registry -> registry.config().commonTags("application", "bruce");
	}

	@Bean
	public HttpTraceRepository httpTraceRepository() {
		InMemoryHttpTraceRepository inMemoryHttpTraceRepository = new InMemoryHttpTraceRepository();
		// Only the 30 most recent exchanges are held; older traces are dropped once capacity is
		// reached.
		inMemoryHttpTraceRepository.setCapacity(30);
		return inMemoryHttpTraceRepository;
	}

}
