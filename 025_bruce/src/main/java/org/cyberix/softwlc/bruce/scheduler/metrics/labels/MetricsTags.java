/*
 * Tag keys; the constant's name becomes the tag key.
 */
package org.cyberix.softwlc.bruce.scheduler.metrics.labels;

public enum MetricsTags {
	status
}
