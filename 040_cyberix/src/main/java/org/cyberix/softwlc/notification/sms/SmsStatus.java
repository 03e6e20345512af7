package org.cyberix.softwlc.notification.sms;

/**
 * The SMS delivery status.
 */
public enum SmsStatus {

    /**
     * The SMS has been sent.
     */
    SENT,

    /**
     * The SMS was delivered to the recipient.
     */
    DELIVERED,

    /**
     * The delivered SMS has been confirmed.
     */
    CONFIRMED,

    /**
     * SMS delivery failed.
     */
    FAILED
}
