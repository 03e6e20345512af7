/*
 * Counter names and descriptions; CounterMetrics uses each constant's name() as the meter name, so
 * renaming a constant renames the exported metric.
 */
package org.cyberix.softwlc.bruce.scheduler.metrics.labels;

public enum MetricsLabels {
	bruce_schedule_attempts_count("Number of attempts to schedule a job by status"),
	bruce_fired_jobs_count("Number of attempts to fire a scheduled job by status"),
	bruce_sent_jobs_count("Number of jobs sent to cyberix-jobs by status");

	private final String description;

	MetricsLabels(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
