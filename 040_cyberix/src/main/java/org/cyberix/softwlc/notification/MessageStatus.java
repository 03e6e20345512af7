package org.cyberix.softwlc.notification;

/**
 * Delivery status of a stored SMS. The ordinal is the value of the messages.status column
 * (0 - failed; 1 - sent, 2 - delivered, 3 - confirmed), so the order must not change.
 */
public enum MessageStatus {
    FAILED,
    SENT,
    DELIVERED,
    CONFIRMED;

    public int getIndex() {
        return ordinal();
    }
}
