/*
 * Holds shared configuration names: paired step and tasklet names for email, SMS, output and
 * report processing, job names for the three reports, and bean names of four data sources.
 */
package org.cyberix.softwlc.executor.misc;

public class ConfigConst {

    public static final String NGW_EMAIL_STEP = "ngwEmailStep";
    public static final String NGW_EMAIL_TASKLET = "ngwEmailTasklet";

    public static final String NGW_SMS_STEP = "ngwSmsStep";
    public static final String NGW_SMS_TASKLET = "ngwSmsTasklet";

    public static final String LK_OUTPUT_STEP = "lkOutputStep";
    public static final String LK_OUTPUT_TASKLET = "lkOutputTasklet";

    public static final String AP_STATUS_REPORT_STEP = "apStatusReportStep";
    public static final String AP_STATUS_REPORT_TASKLET = "apStatusReportTasklet";

    public static final String ALL_SESSIONS_REPORT_STEP = "allSessionsReportStep";
    public static final String ALL_SESSIONS_REPORT_TASKLET = "allSessionsReportTasklet";

    public static final String FULL_REPORT_STEP = "fullReportStep";
    public static final String FULL_REPORT_TASKLET = "fullReportTasklet";

    public static final String AP_STATUS_REPORT_JOB = "apStatusReportJob";

    public static final String ALL_SESSIONS_REPORT_JOB = "allSessionsJob";

    public static final String FULL_REPORT_JOB = "fullReportJob";

    public static final String H2_DATASOURCE = "h2DataSource";
    public static final String EMS_DATASOURCE = "emsDataSource";
    public static final String RADIUS_DATASOURCE = "radiusDataSource";
    public static final String JOBS_DATASOURCE = "jobsDataSource";

    /**
     * The constructor throws so that even reflective instantiation fails and the class is used
     * only through its static constants.
     */
    private ConfigConst() {
        throw new IllegalStateException("Utility class");
    }
}
