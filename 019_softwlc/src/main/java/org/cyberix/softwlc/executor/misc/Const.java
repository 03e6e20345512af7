/*
 * Collects string keys and formatting constants used across the report executor: request parameter
 * names, NBI attribute names and fixed request values, format patterns, date formats and time
 * spans in seconds. The SSID attribute names must match exactly what the NBI service returns,
 * because WirelessNetworkTable switches on them.
 */
package org.cyberix.softwlc.executor.misc;

public final class Const {

	// General
	public static final String DOMAIN = "domain";
	public static final String SSID_TYPE = "ssidType";
	public static final String REPORT_FORMAT = "reportFormat";

	// Sessions and statistics
	public static final String STEP = "step";
	public static final String FROM = "from";
	public static final String TO = "to";

	// FindSessionInfo
	public static final String FILTER_AP_DOMAIN = "filter_ap_domain";
	public static final String FILTER_NAS_IP = "filter_nas_ip";
	public static final String FILTER_AP_NAME = "filter_ap_name";

	// TopN
	public static final String CLIENT_TYPE = "client_type";
	public static final String TRAFFIC_TYPE = "traffic_type";
	public static final String RETURN_PERIOD_S = "return_period_s";
	public static final String RETURN_VISIT_PERIOD = "return_visit_period";

	public static final String HOTSPOT = "hotspot";
	public static final String ENTERPRISE = "enterprise";
	public static final String EQUIPMENT = "equipment";

	// SSID Info
	public static final String LANGUAGE = "language";
	/**
	 * This and the next four names are matched exactly against SSID attribute names in
	 * WirelessNetworkTable; a mismatch leaves that setting at its default.
	 */
	public static final String SSID_TYPE_PARAM = "Ssid_Type";
	public static final String SSID_SECURITY_TYPE_PARAM = "Security_Type";
	public static final String SSID_STATUS_PARAM = "Ssid_Status";
	public static final String VAP_STATUS_PARAM = "VAP_Status";
	public static final String PORTAL_AUTH_PARAM = "CP_Admin_Mode";
	/**
	 * Sort field and direction sent with the SSID list request, so SSIDs come back ordered by
	 * name, A to Z.
	 */
	public static final String SSID_SORTING_PARAM = "name";
	public static final String SSID_SORTING_MODE_PARAM = "ASC";

	/**
	 * Attribute names for the total AP count and the count of APs with the VAP up; when apCount is
	 * absent both are reported as ZERO_STR.
	 */
	public static final String AP_COUNT_PARAM = "apCount";
	public static final String AP_VAP_UP_COUNT_PARAM = "apVapUpCount";

	public static final String PERIOD = "period";
	public static final String DATE_RANGE = "dateRange";
	public static final String END_DATE_TYPE = "END_DATE";
	public static final String START_DATE_TYPE = "START_DATE";
	public static final String START_DATE_PARAM = "startDate";
	public static final String END_DATE_PARAM = "endDate";

	// Request parameters for APs
	public static final String AP_ORDER_TYPE_PARAMETER = "orderType";
	public static final String AP_TYPES_PARAMETER = "types";
	public static final String AP_OFFSET_PARAMETER = "offset";
	public static final String AP_ORDER_FIELDS_PARAMETER = "orderFields";
	public static final String AP_LIMIT_PARAMETER = "limit";
	public static final String AP_ERS_MODE_PARAMETER = "esrmode";
	public static final String AP_OTT_PARAMETER = "ott";
	public static final String AP_STATUS_PARAMETER = "status";

	// Values of request parameters for APs
	public static final String AP_ORDER_TYPE_PARAMETER_VALUE = "ASC";
	/**
	 * Comma-separated list sent as one parameter value, not as separate values.
	 */
	public static final String AP_TYPES_PARAMETER_VALUE = "WEP,WOP,GenericAp,WB,ESR,MES";
	public static final String AP_ORDER_FIELDS_PARAMETER_VALUE = "name";
	public static final String INITIAL_AP_OFFSET_PARAMETER_VALUE = "0";
	public static final int MAX_AP_LIMIT_PARAMETER_VALUE = 1000;
	public static final String AP_ERS_MODE_PARAMETER_VALUE = "-1";
	public static final String AP_OTT_PARAMETER_VALUE = "-1";
	/**
	 * Covers status codes 0 through 5 so that no AP is filtered out by status.
	 */
	public static final String AP_STATUS_PARAMETER_VALUE = "0,1,2,3,4,5";  // Values of all status

	// Task for RRD
	public static final Double RRD_TASK_UNDEFINED_DOUBLE_VALUE = -100D;
	public static final Integer RRD_TASK_UNDEFINED_INT_VALUE = -100;

	public static final String NA_STR = "n/a";
	public static final String OTHER = "Other";
	public static final String UNIT_OF_MEASURE = "unitOfMeasure";

	public static final String SCHEDULER_ID = "schedulerId";

	// NGW
	public static final String ATTACHMENT_FILENAME = "attachment_filename";

	public static final String EXECUTION_TIME = "executionTime";
	public static final String MIME_TYPE = "mime_type";
	public static final String BODY = "body";
	public static final String SUBJECT = "subject";
	public static final String JOB_ID = "jobId";

	// Utils
	public static final String OUTPUT = "output";
	public static final String COUNT = "count";
	public static final String DOT = ".";
	public static final String COMMA = ",";
	public static final String UNDERSCORE = "_";
	public static final String EMPTY_STR = "";
	public static final String SPACE = " ";
	/**
	 * Default text for AP counts when the SSID attributes carry none.
	 */
	public static final String ZERO_STR = "0";
	public static final String SPACE_STR_SPACE = " %s ";
	/**
	 * Number with one decimal plus a unit, so 2.34 and "MB" give "2.3 MB".
	 */
	public static final String FORMATTED_FLOAT_STR = "%.1f %s";
	public static final String FORMATTED_STR_WITH_SPACE = "%s %s";
	/**
	 * The doubled percent sign prints a literal %, so 12.34 gives "12.3 %".
	 */
	public static final String FORMATTED_PERCENTS = "%.1f %%";
	/**
	 * Whole count plus percentage, so 42 and 12.5 give "42 (12.5 %)".
	 */
	public static final String VALUE_AND_PERCENTAGE_FORMAT = "%.0f (%.1f %%)";
	public static final String FORMATTED_STR_WITH_SLASH = "%s / %s";
	public static final double MAGNITUDE_SWITCH_THRESHOLD = 1.1;
	public static final double SECONDS_TIME_BASE = 60;
	/**
	 * Natural log of 60; dividing a natural log by it gives a base-60 logarithm.
	 */
	public static final double TIME_LOG = Math.log(SECONDS_TIME_BASE);
	/**
	 * Pattern WirelessNetworkTable uses for SSID update times.
	 */
	public static final String DATE_TIME_FORMAT = "dd-MM-yyyy HH:mm:ss";

	public static final String AXIS_DATE_FORMAT_PARAM = "axis_date_format";
	public static final String AXIS_DATE_FORMAT = "dd/MM/yyyy";
	public static final String AXIS_DATETIME_FORMAT = "dd/MM/yyyy HH:mm:ss";

	public static final String LOCALE_KEY = "locale_key";

	/**
	 * 24 × 3600 seconds.
	 */
	public static final int SEC_PER_DAY = 86400;

	/**
	 * 7 × 86400 here, 31 × 86400 for the month and 30 × 86400 for thirty days.
	 */
	public static final long WEEK_IN_SECONDS = 604800L;
	public static final long MONTH_IN_SECONDS = 2678400L;
	public static final long THIRTY_DAYS_IN_SECONDS = 2592000L;

	public static final String UNKNOWN_DEVICE_VERSION = "-1.0.0.0";

	/**
	 * Throws so that even reflective instantiation fails; the class is used only through static
	 * access.
	 */
	private Const() {
		throw new IllegalStateException("Utility class");
	}
}
