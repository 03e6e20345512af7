package org.cyberix.mercury.enums;

/**
 * Result codes sent in grpc.StatusCode.code, with the text used for their detail.
 */
public enum StatusCode {
    SUCCESS(0, "Success"),
    FAILED(1, "Operation failed: %s"),
    USER_NOT_EXISTS(11, "User %s@%s does not exist"),
    USER_EXISTS(12, "User %s@%s already exists");

    private final int code;
    private final String message;

    StatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getDefaultMessage(Object... args) {
        return String.format(message, args);
    }
}
