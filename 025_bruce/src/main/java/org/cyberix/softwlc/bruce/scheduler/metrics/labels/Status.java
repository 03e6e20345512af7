/*
 * Tag values; String.valueOf gives ok or failed on counters.
 */
package org.cyberix.softwlc.bruce.scheduler.metrics.labels;

public enum Status {
	ok,
	failed
}
