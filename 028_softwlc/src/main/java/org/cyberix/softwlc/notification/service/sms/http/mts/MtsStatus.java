/*
 * Maps the gateway's numeric status codes to named states and then to the internal MessageStatus.
 * Codes in the 200s are sending stages and codes in the 300s are delivery outcomes. Any code not
 * listed falls back to FAILED, which getByCode and asMessageStatus both rely on.
 */
package org.cyberix.softwlc.notification.service.sms.http.mts;

import java.util.Arrays;

import org.cyberix.softwlc.notification.MessageStatus;

public enum MtsStatus {
    SENDING(200, "Sending"),
    NOT_SENT(201, "Not sent"),
    /**
     * Has the same description as SENDING, so only the code or the constant tells the two apart.
     */
    SENDING_PARTIALLY(202, "Sending"),
    DELIVERED(300, "Delivered"),
    NOT_DELIVERED(301, "Not delivered"),
    DELIVERED_PARTIALLY(302, "Delivered"),
    FAILED(-1, "Unknown error");

    private final int code;
    private final String description;

    MtsStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Linear scan over the constants with the first match winning; 302 gives DELIVERED_PARTIALLY,
     * while an unknown code such as 999 gives FAILED, as does -1.
     */
    public static MtsStatus getByCode(int code){
        return Arrays.stream(values())
                .filter(statusCode -> code == statusCode.getCode())
                .findFirst()
                .orElse(FAILED);
    }

    /**
     * Partial states count as their full counterparts, so SENDING_PARTIALLY becomes SENT and
     * DELIVERED_PARTIALLY becomes DELIVERED; every other constant maps to FAILED.
     */
    public MessageStatus asMessageStatus(){
        switch (this) {
            case SENDING:
            case SENDING_PARTIALLY:
                return MessageStatus.SENT;
            case DELIVERED:
            case DELIVERED_PARTIALLY:
                return MessageStatus.DELIVERED;
            case NOT_DELIVERED:
            case NOT_SENT:
            case FAILED:
            default:
                return MessageStatus.FAILED;
        }
    }

}
