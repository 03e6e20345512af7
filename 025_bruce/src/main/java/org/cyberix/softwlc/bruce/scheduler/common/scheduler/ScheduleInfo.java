/*
 * Adds to a schedule template the status and failure reason of its last job, both written to JSON
 * under the STATUS and FAILURE_REASON names next to the template's own fields.
 */
package org.cyberix.softwlc.bruce.scheduler.common.scheduler;

import static org.cyberix.softwlc.bruce.scheduler.common.Cons.FAILURE_REASON;
import static org.cyberix.softwlc.bruce.scheduler.common.Cons.STATUS;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.ScheduleTemplate;

/**
 * Schedule template as listed, with the status and failure reason of its last job.
 */
public class ScheduleInfo extends ScheduleTemplate {

  @JsonProperty(STATUS)
  private final String status;

  @JsonProperty(FAILURE_REASON)
  private final String failureReason;

  public ScheduleInfo(final ScheduleTemplate template, final String status, final String failureReason) {
    // The template's fields come from the given template through the parent constructor; status
    // and failure reason may be null.
    super(template);
    this.status = status;
    this.failureReason = failureReason;
  }

  public String getStatus() {
    return status;
  }

  public String getFailureReason() {
    return failureReason;
  }
}
