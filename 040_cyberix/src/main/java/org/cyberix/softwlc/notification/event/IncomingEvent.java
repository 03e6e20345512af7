/*
 * Holds one incoming SMS or call. Phone, type and time are fixed at construction, while domain,
 * geo domain, portal, SSID and message are filled in later through Lombok's chained setters.
 */
package org.cyberix.softwlc.notification.event;

import java.time.Instant;

import lombok.Data;
import lombok.experimental.Accessors;
import org.cyberix.softwlc.notification.stats.Domain;

/**
 * An incoming SMS or call as stored by the gateway.
 */
@Data
@Accessors(chain = true)
public class IncomingEvent {
    private final String phone;
    private final EventType eventType;
    private final Instant timeUpdate;
    private Domain domain;
    private Domain geoDomain;
    private String portal;
    private String ssid;
    private String message;

    /**
     * An event that happens now.
     */
    public IncomingEvent(String phone, EventType eventType) {
        // Stamps the event with the current clock time.
        this(phone, eventType, Instant.now());
    }

    public IncomingEvent(String phone, EventType eventType, Instant timeUpdate) {
        this.phone = phone;
        this.eventType = eventType;
        this.timeUpdate = timeUpdate;
    }
}
