/*
 * Holds one incoming event (sender, event type and optional message) on top of the fields kept by
 * CollectionItem, and converts it to and from JSON. The JSON constructor hands the object to the
 * parent first, then reads the three event fields. toJson appends them to the parent's object
 * under the same keys. Equality and hashing combine the parent's result with all three fields.
 */
package org.cyberix.softwlc.notification.event;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.CollectionItem;
import org.json.JSONObject;

/**
 * Информация об одном входящем событии
 */
public final class EventItem extends CollectionItem {
    /**
     * Имя поля типа события в JSON.
     */
    public static final String FIELD_EVENT_TYPE = "eventType";

    private static final String FIELD_SENDER = "sender";
    private static final String FIELD_MESSAGE = "message";

    /**
     * Источник события
     */
    private final String sender;
    /**
     * Тип события
     */
    private final EventType eventType;
    /**
     * Текст события
     */
    private String message;

    public EventItem(JSONObject json) {
        super(json);
        // sender and eventType are required: getString and getEnum throw JSONException when the
        // key is missing, or when the type value names no EventType constant. message is optional
        // and becomes an empty string when absent.
        sender = json.getString(FIELD_SENDER);
        eventType = json.getEnum(EventType.class, FIELD_EVENT_TYPE);
        message = json.optString(FIELD_MESSAGE);
    }

    /**
     * Builds an event without JSON; message stays null until setMessage is called.
     */
    public EventItem(@Nonnull String sender, @Nonnull EventType eventType) {
        this.sender = sender;
        this.eventType = eventType;
    }

    @Override
    public JSONObject toJson() {
        // org.json drops a key put with a null value, so a null message is omitted and reads back
        // as an empty string.
        return super.toJson()
                .put(FIELD_SENDER, sender)
                .put(FIELD_EVENT_TYPE, eventType)
                .put(FIELD_MESSAGE, message);
    }

    public String getSender() {
        return sender;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getMessage() {
        return message;
    }

    public EventItem setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public EventItem setClientInfo(ClientInfo clientInfo) {
        // Narrows the return type so chained calls stay typed as EventItem.
        return (EventItem) super.setClientInfo(clientInfo);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        EventItem other = (EventItem) obj;
        return Objects.equals(sender, other.sender)
                && Objects.equals(eventType, other.eventType)
                && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), sender, eventType, message);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{'
                + "sender='" + sender + '\''
                + ", eventType=" + eventType
                + ", message='" + message + '\''
                + super.toString()
                + '}';
    }
}
