package org.cyberix.softwlc.notification;

import lombok.Data;

/**
 * Count of messages and of their sent parts for one status, filled by jOOQ from the aliases
 * "status", "statusCount" and "partsSent".
 */
@Data
public class MessageStats {
    private MessageStatus status;
    private long statusCount;
    private int partsSent;

    public MessageStatus getMessageStatus() {
        return status;
    }
}
