/*
 * Message keys, header names and connection limits for the endpoint at ENDPOINT_PATH on
 * DEFAULT_PORT.
 */
package org.cyberix.softwlc.notification;

public final class WSConstants {

    public static final String KEY_HEADERS = "headers";
    public static final String KEY_DATA = "data";
    public static final String KEY_ERROR = "error";
    public static final String KEY_ERROR_CODE = "code";
    public static final String KEY_ERROR_DETAIL = "detail";

    public static final String HEADER_APPLICATION = "application";
    public static final String HEADER_METHOD = "method";
    public static final String HEADER_ID = "id";
    public static final String HEADER_OK = "ok";

    public static final int DEFAULT_PORT = 8040;
    public static final String ENDPOINT_PATH = "/notif_gw";

    // one hour
    public static final long SESSION_IDLE_TIMEOUT = 3600000L;

    /**
     * 2 × 512 × 1024 = 1,048,576; the product is formed in long and then cast, and it fits in int.
     */
    public static final int MAX_MESSAGE_SIZE = (int) (2L * 512L * 1024L);
    /**
     * Five seconds; the suffix sets milliseconds as the unit.
     */
    public static final int MAX_SEND_TIME_LIMIT_MS = 5000;

    /**
     * Always throws, so this constants holder is never instantiated.
     */
    private WSConstants() {
        throw new UnsupportedOperationException();
    }

}
