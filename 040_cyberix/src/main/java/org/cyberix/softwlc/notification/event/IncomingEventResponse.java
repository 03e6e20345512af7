/*
 * Carries one incoming event back to the caller: its id, sender, type and text, each changeable
 * through chained setters. It is read from JSON by its constructor and written by toJson on top of
 * what AbstractResponse writes.
 */
package org.cyberix.softwlc.notification.event;

import org.cyberix.softwlc.notification.api.AbstractResponse;
import org.json.JSONObject;

/**
 * Ответ с информацией о входящем событии
 */
public final class IncomingEventResponse extends AbstractResponse {

    private static final String EVENT_ID = "eventId";
    private static final String SENDER = "sender";
    private static final String EVENT_TYPE = "eventType";
    private static final String TEXT = "text";

    /**
     * Идентификатор события
     */
    private String eventId;
    /**
     * Источник события
     */
    private String sender;
    /**
     * Тип события
     */
    private EventType eventType;
    /**
     * Текст события (или пустая строка)
     */
    private String text;

    public IncomingEventResponse(JSONObject json) {
        // Only eventType is required: getEnum throws JSONException if it is missing or names no
        // EventType constant. A missing id, sender or text becomes an empty string.
        eventId = json.optString(EVENT_ID);
        sender = json.optString(SENDER);
        eventType = json.getEnum(EventType.class, EVENT_TYPE);
        text = json.optString(TEXT);
    }

    public IncomingEventResponse(String sender, EventType eventType) {
        // Delegates with a null id, which setEventId can fill in later.
        this(null, sender, eventType);
    }

    /**
     * text stays null here; set it with setText.
     */
    public IncomingEventResponse(String eventId, String sender, EventType eventType) {
        this.eventId = eventId;
        this.sender = sender;
        this.eventType = eventType;
    }

    @Override
    public JSONObject toJson() {
        // org.json drops keys whose value is null, so an unset id or text is left out and reads
        // back as an empty string.
        return super.toJson()
                .put(EVENT_ID, eventId)
                .put(SENDER, sender)
                .put(TEXT, text)
                .put(EVENT_TYPE, eventType);
    }

    public IncomingEventResponse setEventId(String eventId) {
        this.eventId = eventId;
        return this;
    }

    public IncomingEventResponse setSender(String sender) {
        this.sender = sender;
        return this;
    }

    public IncomingEventResponse setText(String text) {
        this.text = text;
        return this;
    }

    public IncomingEventResponse setEventType(EventType eventType) {
        this.eventType = eventType;
        return this;
    }

    public String getEventId() {
        return eventId;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public EventType getEventType() {
        return eventType;
    }

    @Override
    public String toString() {
        return "IncomingEventResponse{"
                + "eventId='" + eventId + '\''
                + ", sender='" + sender + '\''
                + ", eventType=" + eventType
                + ", text='" + text + '\''
                + '}';
    }
}
