package org.cyberix.softwlc.notification;

import java.time.Instant;

import lombok.Data;
import org.cyberix.softwlc.notification.stats.Domain;

/**
 * One outgoing SMS as stored by the gateway. Field names follow the columns of the messages table,
 * so jOOQ maps rows to and from it by name. Unset fields stay null, and the DAO leaves null fields
 * out of an update.
 */
@Data
public class Message {
    private Integer id;
    private String phone;
    private String text;
    private String type;
    private Domain domain;
    private Domain geoDomain;
    private String portal;
    private String ssid;
    private MessageStatus status;
    private Instant timeSent;
    private Instant timeUpdated;
    private Integer partsSent;
    private Integer partsDelivered;
    private Integer code;
    private String description;
    private String gatewayName;
    private String messageId;
}
