/*
 * Lists the schedulable report job types and binds each one to the QuartzJobBean class that runs
 * it; all three use JobsDefaultRunner.
 */
package org.cyberix.softwlc.bruce.scheduler.common.scheduler;

import org.cyberix.softwlc.bruce.scheduler.runners.JobsDefaultRunner;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Scheduled job type
 */
public enum ScheduledJobType {

  AP_STATUS_REPORT(JobsDefaultRunner.class),
  ALL_SESSIONS_REPORT(JobsDefaultRunner.class),
  FULL_REPORT(JobsDefaultRunner.class);

  private final Class<? extends QuartzJobBean> runnerClass;

  ScheduledJobType(Class<? extends QuartzJobBean> runnerClass) {
    this.runnerClass = runnerClass;
  }

  /**
   * ScheduleTemplate stores these constants by name, so renaming a constant stops stored rows from
   * mapping back to it.
   */
  public Class<? extends QuartzJobBean> getRunnerClass() {
    return runnerClass;
  }
}
