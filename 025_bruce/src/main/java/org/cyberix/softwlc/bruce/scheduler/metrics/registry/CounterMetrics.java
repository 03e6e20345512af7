/*
 * Counts scheduling attempts, fired jobs and sent jobs in the shared Micrometer registry, one
 * counter per MetricsLabels constant, split by a status tag. Each call builds and registers the
 * counter before incrementing it. Micrometer returns the already registered meter when name and
 * tags match, so repeated calls add to one running count per status.
 */
package org.cyberix.softwlc.bruce.scheduler.metrics.registry;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import org.cyberix.softwlc.bruce.scheduler.metrics.labels.MetricsLabels;
import org.cyberix.softwlc.bruce.scheduler.metrics.labels.MetricsTags;
import org.cyberix.softwlc.bruce.scheduler.metrics.labels.Status;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CounterMetrics {

	private final MeterRegistry meterRegistry;

	@Autowired
	public CounterMetrics(MeterRegistry meterRegistry) {
		this.meterRegistry = meterRegistry;
	}

	public void incrementSentJobs(Status status) {
		// A null status yields the tag value "null", which is a separate series from ok and
		// failed.
		Counter.builder(MetricsLabels.bruce_sent_jobs_count.name())
				.description(MetricsLabels.bruce_sent_jobs_count.getDescription())
				.tag(MetricsTags.status.name(), String.valueOf(status))
				.register(meterRegistry).increment();
	}

	public void incrementScheduleAttempts(Status status) {
		// Same pattern as above, only the metric name and description differ.
		Counter.builder(MetricsLabels.bruce_schedule_attempts_count.name())
				.description(MetricsLabels.bruce_schedule_attempts_count.getDescription())
				.tag(MetricsTags.status.name(), String.valueOf(status))
				.register(meterRegistry).increment();
	}

	public void incrementFiredJobs(Status status) {
		Counter.builder(MetricsLabels.bruce_fired_jobs_count.name())
				.description(MetricsLabels.bruce_fired_jobs_count.getDescription())
				.tag(MetricsTags.status.name(), String.valueOf(status))
				.register(meterRegistry).increment();
	}
}
