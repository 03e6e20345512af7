package org.cyberix.softwlc.jobs.client;

/**
 * A failed call of the executor API: a non-2xx status (its code) or no reply at all (code 0).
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
