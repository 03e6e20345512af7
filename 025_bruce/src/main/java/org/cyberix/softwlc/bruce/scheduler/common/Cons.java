package org.cyberix.softwlc.bruce.scheduler.common;

public final class Cons {

  /**
   * Throwing here keeps the class uninstantiable even through reflection; it only holds shared key
   * constants.
   */
  private Cons() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Id of template
   */
  public static final String ID = "id";

  /**
   * Job type
   */
  public static final String TYPE = "type";

  /**
   * Cron expression
   */
  public static final String CRON = "cron";

  /**
   * Flag execute once
   */
  public static final String EXEC = "executeOnce";

  /**
   * Domain
   */
  public static final String DOMAIN = "domain";

  /**
   * Sets of parameters
   */
  public static final String PARAMETERS = "parameters";

  /**
   * Date created template
   */
  public static final String CREATION_TIME = "creationTime";

  /**
   * Last startup time of template
   */
  public static final String LAST_STARTUP_TIME = "lastStartupTime";

  /**
   * Email to email sending generated report
   */
  public static final String EMAIL = "email";

  /**
   * Name of generated report
   */
  public static final String REPORT_NAME = "reportName";

  /**
   * Name of sets of parameters
   */
  public static final String NAME = "name";

  /**
   * Field parameter values
   */
  public static final String VALUES = "values";

  /**
   * Value of parameters
   */
  public static final String VALUE = "value";

  /**
   * Status of current job
   */
  public static final String STATUS = "status";

  /**
   * Failure reason of current job
   */
  public static final String FAILURE_REASON = "failureReason";

  /**
   * Group of scheduling jobs
   */
  public static final String BRUCE_GROUP = "bruce_group";

  /**
   * Scheduler id key
   */
  public static final String SCHEDULER_ID = "schedulerId";

  /**
   * Scheduler job name
   */
  public static final String JOB_NAME = "jobName";

  /**
   * Jobs client key
   */
  public static final String JOBS_CLIENT = "jobsClient";

  /**
   * Scheduler job listener name
   */
  public static final String LISTENER_NAME = "Schedule service listener";

  /**
   * Applications context key
   */
  public static final String APPLICATION_CONTEXT = "applicationContext";

  /**
   * Jdbc job store type
   */
  public static final String JDBC_JOB_STORE_TYPE = "jdbc";
}
