package org.cyberix.softwlc.notification.service.response;

/**
 * Codes that gateways put into CodeDetail when the other side returns none of its own.
 */
public enum ResponseCodeType {
    OK(0);

    private final int value;

    ResponseCodeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
