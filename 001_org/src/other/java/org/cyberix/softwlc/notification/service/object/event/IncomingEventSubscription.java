/*
 * One cache entry for a phone, built either from a waiting request or from an event, and later
 * given the other half by IncomingEventProcessor. The request constructor leaves eventType,
 * message and timeout null; the event constructor leaves context null and marks the entry
 * completed.
 */
package org.cyberix.softwlc.notification.service.object.event;

import java.time.Duration;

import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetIncomingEventRequest;
import org.cyberix.softwlc.notification.event.IncomingEventResponse;
import org.cyberix.softwlc.notification.service.object.RequestContext;

final class IncomingEventSubscription {
    /**
     * The phone as received, possibly with a leading "+"; the cache key is this value without it.
     */
    private final String source;

    private RequestContext<GetIncomingEventRequest, IncomingEventResponse> context;

    private EventType eventType;
    private String message;
    /**
     * Read by the cache expiry only when the entry is created; fillCompleted does not set it, so
     * an entry created from a request never gets one.
     */
    private Duration timeout;

    /**
     * True once the entry holds an event: from the start for an entry created from an event, and
     * after fillCompleted for an entry created from a request.
     */
    private boolean completed = false;

    IncomingEventSubscription(String source, RequestContext<GetIncomingEventRequest, IncomingEventResponse> context) {
        this.context = context;
        this.source = source;
    }

    IncomingEventSubscription(String source, EventType eventType, String message, Duration timeout) {
        this.source = source;
        this.eventType = eventType;
        this.message = message;
        this.timeout = timeout;
        this.completed = true;
    }

    public void setContext(RequestContext<GetIncomingEventRequest, IncomingEventResponse> context) {
        this.context = context;
    }

    public void fillCompleted(EventType eventType, String message) {
        this.eventType = eventType;
        this.message = message;
        this.completed = true;
    }

    public RequestContext<GetIncomingEventRequest, IncomingEventResponse> getContext() {
        return context;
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

    public Duration getTimeout() {
        return timeout;
    }

    public boolean isCompleted() {
        return completed;
    }
}
