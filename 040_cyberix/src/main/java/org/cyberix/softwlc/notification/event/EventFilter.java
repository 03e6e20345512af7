/*
 * Extends the common item filter with an optional event type, which travels in JSON under
 * "eventType" next to the inherited criteria and is carried into an IncomingEventFilter. The
 * setter overrides only narrow the return type, so chained calls stay typed as EventFilter.
 */
package org.cyberix.softwlc.notification.event;

import java.time.Instant;

import org.cyberix.softwlc.notification.stats.DomainFilter;
import org.cyberix.softwlc.notification.stats.ItemFilter;
import org.cyberix.softwlc.notification.stats.Ssid;
import org.json.JSONObject;

/**
 * Filter for requests about events.
 */
public final class EventFilter extends ItemFilter {

    private static final String EVENT_TYPE = "eventType";

    private EventType eventType;

    public EventFilter() {
    }

    /**
     * Constructor.
     *
     * @param json json presentation
     */
    public EventFilter(JSONObject json) {
        super(json);

        // optEnum leaves the event type null when the key is absent or names no EventType
        // constant.
        this.eventType = json.optEnum(EventType.class, EVENT_TYPE);
    }

    @Override
    public JSONObject toJson() {
        // A null event type is put as null, which drops the key, so the JSON constructor reads it
        // back as null.
        return super.toJson()
                .put(EVENT_TYPE, eventType);
    }

    public EventFilter setEventType(EventType eventType) {
        this.eventType = eventType;
        return this;
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * Converts to the gateway's database-side filter, keeping the event type.
     */
    public IncomingEventFilter toIncomingEventFilter() {
        // copyTo first fills in the time range, domains and SSID string, and the event type is set
        // afterwards on the same target.
        return copyTo(new IncomingEventFilter()).setEventType(eventType);
    }

    @Override
    public EventFilter setSsid(Ssid ssid) {
        // The cast holds because the base setter returns this, which is an EventFilter.
        return (EventFilter) super.setSsid(ssid);
    }

    @Override
    public EventFilter setGeoDomain(DomainFilter geoDomain) {
        return (EventFilter) super.setGeoDomain(geoDomain);
    }

    @Override
    public EventFilter setTimeStart(Instant timeStart) {
        return (EventFilter) super.setTimeStart(timeStart);
    }

    @Override
    public EventFilter setTimeEnd(Instant timeEnd) {
        return (EventFilter) super.setTimeEnd(timeEnd);
    }

    @Override
    public EventFilter setDomain(DomainFilter domain) {
        return (EventFilter) super.setDomain(domain);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{"
                + "eventType=" + eventType + ", "
                + super.toString()
                + '}';
    }

    @Override
    public EventFilter clone() {
        // Object.clone copies fields shallowly and keeps the runtime class, so the cast holds and
        // the domain filters and Ssid are shared with the copy.
        return (EventFilter) super.clone();
    }
}
