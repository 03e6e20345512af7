/*
 * Lists the ways a user can authenticate, each with a string code and a message-bundle key for its
 * localized chart label. The codes are not in declaration order: OUTGOING_CALL uses "7" and sits
 * between "2" and "3".
 */
package org.cyberix.softwlc.executor.fullreport.enums;

/**
 * Типы авторизации.
 */
public enum AuthType {
    INCOMING_SMS("0", "hs.chart.type_auth.in_sms"),
    OUTGOING_SMS("1", "hs.chart.type_auth.out_sms"),
    INCOMING_CALL("2", "hs.chart.type_auth.in_call"),
    OUTGOING_CALL("7", "hs.chart.type_auth.out_call"),
    ESIA("3", "hs.chart.type_auth.esia"),
    DEMO("4", "hs.chart.type_auth.demo"),
    FAN_ID("5", "hs.chart.type_auth.fan_id"),
    ATS_SMOLNOGO("6", "hs.chart.type_auth.ats"),
    MOBILE_ID("9", "hs.chart.type_auth.mob_id"),
    PMS("8", "hs.chart.type_auth.pms"),
    ALFA_ID("11", "hs.chart.type_auth.alpha_id"),
    OUTBOUND_EMAIL("12", "hs.chart.type_auth.out_email");

    /**
     * Код типа авторизации
     */
    private String authCode;
    /**
     * нужный ключ для получения правильно локализованного значения
     */
    private String localeKey;

    AuthType(String authCode, String localeKey) {
        this.authCode = authCode;
        this.localeKey = localeKey;
    }

    public String getAuthCode() {
        return authCode;
    }

    /**
     * Both setters change the single enum constant, so a new code or key is seen by every caller
     * in the JVM from then on.
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getLocaleKey() {
        return localeKey;
    }

    public void setLocaleKey(String localeKey) {
        this.localeKey = localeKey;
    }
}
