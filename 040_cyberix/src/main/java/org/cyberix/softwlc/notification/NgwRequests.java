/*
 * String names of the request methods, gathered as constants so callers share one spelling.
 */
package org.cyberix.softwlc.notification;

public final class NgwRequests {

    public static final String CALL_USER = "callUser";
    /**
     * Constant names do not predict the values: CANCEL_REQUEST holds "cancel" while GET_INFO and
     * GET_INCOMING_EVENT_STATS hold values ending in "Request", so read the value before matching
     * on it.
     */
    public static final String CANCEL_REQUEST  = "cancel";
    public static final String CREATE_FILE_REQUEST = "createFile";
    public static final String GET_EMAIL_LIST_REQUEST = "getEmailListRequest";
    public static final String GET_EVENT_INTERVAL_STATISTICS = "getEventIntervalStatistics";
    public static final String GET_INCOMING_EVENT = "getIncomingEvent";
    public static final String GET_INCOMING_EVENT_LIST = "getIncomingEventList";
    public static final String GET_INFO = "getInfoRequest";

    public static final String GET_OUTGOING_SMS_LIST = "getOutgoingSmsList";
    public static final String GET_SMS_STATISTICS = "getSmsStatistics";
    public static final String GET_VERSION = "getVersion";
    public static final String GET_INCOMING_EVENT_STATS = "getIncomingEventStatsRequest";
    public static final String SEND_EMAIL = "sendEmail";
    /**
     * The value is shortened to "sendEmailAttach", not the constant's full name.
     */
    public static final String SEND_EMAIL_ATTACHMENT = "sendEmailAttach";
    public static final String SEND_SMS = "sendSms";
    public static final String SET_SMS_STATUS_CONFIRMED_REQUEST = "setSmsStatusConfirmedRequest";
    public static final String GET_SMS_INTERVAL_STATISTICS = "getSmsIntervalStatistics";
    public static final String WRITE_FILE = "writeFile";
    public static final String GET_TEMPLATES_BY_CATEGORY = "getTemplatesByCategory";
    public static final String GET_TEMPLATE_BY_ID = "getTemplateById";
    public static final String SEND_TEMPLATED_SMS = "sendTemplatedSms";

    /**
     * Throwing the checked InstantiationException makes any construction fail, including by
     * reflection; the class only holds constants.
     */
    private NgwRequests() throws InstantiationException {
        throw new InstantiationException("Could not instatiate class");
    }

}
