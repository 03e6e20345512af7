package org.cyberix.softwlc.pcrf.client.tools;

/**
 * A failed call of the PCRF REST API. getCode() is the HTTP status of a non-2xx answer, the
 * PCRF's status code of an error reply (see PcrfReplyValidator), or 0 when no answer came.
 */
public class ApiException extends Exception {

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }
}
