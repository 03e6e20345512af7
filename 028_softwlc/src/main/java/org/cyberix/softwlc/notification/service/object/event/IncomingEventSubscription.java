/*
 * Holds one entry of the incoming-event cache for a phone and event type. An entry made for a
 * request carries its context and is not completed. One made for an early event carries the event
 * type, message and timeout and is completed. fillCompleted turns a waiting request entry into a
 * completed one, and setContext lets a later request attach to an early event before processing.
 */
package org.cyberix.softwlc.notification.service.object.event;

import java.time.Duration;

import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetIncomingEventRequest;
import org.cyberix.softwlc.notification.event.IncomingEventResponse;
import org.cyberix.softwlc.notification.service.object.RequestContext;

final class IncomingEventSubscription {
    private final String source;
    private RequestContext<GetIncomingEventRequest, IncomingEventResponse> context;
    private EventType eventType;
    private String message;
    private Duration timeout;
    /**
     * The processor answers a request only from a completed entry, and completes a waiting entry
     * only while this is false.
     */
    private boolean completed = false;

    IncomingEventSubscription(String source,
                              RequestContext<GetIncomingEventRequest, IncomingEventResponse> context) {
        this.context = context;
        this.source = source;
    }

    /**
     * An early event is completed from the start, so a request that comes later is answered at
     * once.
     */
    IncomingEventSubscription(String source,
                              EventType eventType,
                              String message,
                              Duration timeout) {
        this.source = source;
        this.eventType = eventType;
        this.message = message;
        this.timeout = timeout;
        this.completed = true;
    }

    public void fillCompleted(EventType eventType, String message) {
        this.eventType = eventType;
        this.message = message;
        completed = true;
    }

    public RequestContext<GetIncomingEventRequest, IncomingEventResponse> getContext() {
        return context;
    }

    public void setContext(RequestContext<GetIncomingEventRequest, IncomingEventResponse> context) {
        this.context = context;
    }

    public String getSource() {
        return source;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Read by the cache expiry; null, zero or negative means the entry does not expire by time.
     */
    public Duration getTimeout() {
        return timeout;
    }

    public boolean isCompleted() {
        return completed;
    }
}
