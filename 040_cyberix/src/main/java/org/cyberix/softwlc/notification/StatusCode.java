package org.cyberix.softwlc.notification;

/**
 * Codes are sparse and their numbers are part of the contract; keep existing numbers and keep each
 * one unique. Nothing here checks uniqueness. 408 matches the HTTP status for a request timeout.
 * 2001–2003 hold the mail errors.
 */
public enum StatusCode {

    /**
     * Success.
     */
    SUCCESS(0, "Success"),

    /**
     * Unknown error.
     */
    FAILED(1, "Unknown error"),

    /**
     * Gate is unavailable. Connection timeout while connecting to gate.
     */
    CONNECTION_TIMEOUT(2, "Gate is unavailable. Connection timeout while connecting to gate"),

    /**
     * Error in session.
     */
    SESSION_ERROR(3, "Error in session"),

    /**
     * Initialization error.
     */
    INIT_ERROR(4, "Initialization error"),

    /**
     * Incorrect phone, should contain only digits.
     */
    INCORRECT_PHONE(5, "Incorrect phone, should contain only digits"),

    /**
     * Error while sending sms to SMPP-gate.
     */
    ERROR_SENDING_TO_SMPP_GATE(6, "Error while sending sms to SMPP-gate."),

    /**
     * Incorrect param value.
     */
    INCORRECT_PARAM_VALUE(8, "Incorrect param value"),

    /**
     * Throughput of gate pool is exceeded.
     */
    THROUGHPUT_IS_EXCEEDED(9, "Throughput of gate pool is exceeded"),

    /**
     * Received error code from sms gate.
     */
    ERROR_FROM_SMS_SERVICE(10, "Received error code from sms gate"),

    /**
     * Method is not supported yet.
     */
    METHOD_IS_NOT_SUPPORTED_YET(13, "Method is not supported yet."),

    /**
     * Received response code != 200.
     */
    HTTP_RESPONSE_NOT_OK(14, "Received response code != 200"),

    /**
     * Incorrect params for Gate.
     */
    INCORRECT_PARAMS(16, "Incorrect params for Gate"),

    /**
     * GSM-gate not initialized! Check settings for serial port in serial_port.conf.
     */
    GSM_GATE_IS_NOT_INITIALIZED(18, "GSM-gate not initialized! Check settings for serial port in serial_port.conf"),

    /**
     * Error while changing sms mode on GSM-gate: serial port '%s', trying change on '%s'. Response from GSM-gate: %s.
     */
    SMS_MODE_CMGF_ERR(21, "Error while changing sms mode on GSM-gate: serial port '%s', trying change on '%s'. Response from GSM-gate: %s"),

    /**
     * Client is not initialized.
     */
    CLIENT_NOT_INITIALIZED(24, "Client is not initialized"),

    /**
     * Problems with serial port.
     */
    PROBLEMS_WITH_SERIAL_PORT(25, "Problems with serial port"),

    /**
     * Incorrect number of params.
     */
    INCORRECT_NUMBER_OF_PARAMS(26, "Incorrect number of params."),

    /**
     * Sms API is not initialized.
     */
    SMS_API_NOT_INITIALIZED(27, "Sms API is not initialized. "),

    /**
     * Failed to send command on SviazBank gate.
     */
    ERROR_SENDING_COMMAND_TO_SVIAZ_BANK_GATE(29, "Failed to send command on SviazBank gate."),

    /**
     * Connection to gate is not established.
     */
    CONNECT_WITH_GATE_NOT_ESTABLISHED(31, "Connection to gate is not established"),

    /**
     * Error init Sviaz Bank Client.
     */
    ERROR_INIT_SVIAZ_BANK_CLIENT(32, "Error init Sviaz Bank Client"),

    /**
     * Failed to get free sms gate.
     */
    NO_FREE_SMS_GATE(41, "Failed to get free sms gate"),

    /**
     * Request timeout.
     */
    REQUEST_TIMEOUT(408, "Request timeout"),

    /**
     * Request canceled by the client side.
     */
    REQUEST_CANCELED(499, "Request canceled by the client side"),

    /**
     * System error.
     */
    SYSTEM_ERROR(999, "System error"),

    /**
     * Incorrect mail configuration
     */
    INCORRECT_MAIL_CONFIGURATION(2001, "Incorrect mail configuration"),

    /**
     * Incorrect recipient email address
     */
    INCORRECT_RECIPIENT_EMAIL(2002, "Incorrect recipient email address"),

    /**
     * Failed to send email message
     */
    FAILED_TO_SEND_EMAIL(2003, "Failed to send email message");

    /**
     * Not final, but only the constructor ever assigns them.
     */
    private int code;
    private String text;

    StatusCode(int code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * Numeric value, distinct across all constants as listed.
     */
    public int getCode() {
        return code;
    }

    /**
     * Some texts are not final messages. SMS_MODE_CMGF_ERR holds three %s placeholders and must go
     * through String.format before display. Some texts end in a period or a space.
     */
    public String getText() {
        return text;
    }
}
