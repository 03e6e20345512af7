/*
 * Maps SMS gateway result codes to fixed messages. A static map, built once from all constants
 * keyed by their code, backs fromIndex lookups. Code 0 stands for an unknown error.
 */
package org.cyberix.softwlc.notification.service.sms.http.zagruzka;

import java.util.Map;

import org.cyberix.softwlc.notification.EnumUtils;

public enum LoadingError {
    PARAM_ERROR         (400, "Invalid request parameters"),
    LOGIN_INVALID       (401, "Login or password are not valid"),
    SERVICE_INACTIVE    (403, "Service is inactive or login is not correct"),
    PHONE_INVALID       (406, "Unable to send message to the specified number"),
    RATE_LIMIT          (408, "Rate limit exceeded"),
    DUPLICATE_ERROR     (409, "Too many messages with the same content were sent"),
    MESSAGE_FRAUD       (423, "Message was not sent due to possibility of fraud"),
    UNKNOWN_ERROR       (0, "Unknown error");

    private static final Map<Integer, LoadingError> ALL;

    /**
     * Looks up by code, e.g. 408 gives RATE_LIMIT and 0 gives UNKNOWN_ERROR, while a code without
     * a constant, such as 500, throws rather than returning UNKNOWN_ERROR.
     */
    public static LoadingError fromIndex(final int index) {
        LoadingError status = ALL.get(index);
        if (status == null) {
            throw new IllegalArgumentException("Unknown index supplied: " + index);
        }

        return status;
    }

    static {
        // Runs after every constant exists, so values() is complete when the map is filled.
        ALL = EnumUtils.collectToMap(values(), LoadingError::getIndex);
    }

    public int getIndex() {
        return index;
    }

    private final int index;

    public String getText() {
        return text;
    }

    private final String text;

    LoadingError(final int newIndex, final String newText) {
        index = newIndex;
        text = newText;
    }
}
