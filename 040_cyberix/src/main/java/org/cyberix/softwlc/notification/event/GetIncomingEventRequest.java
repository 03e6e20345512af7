/*
 * Describes a waiting request for the next event of chosen types from one phone, built either
 * directly or from JSON. toJson writes the same three keys the JSON constructor reads, and
 * createResponse turns the reply's data into an IncomingEventResponse. Sender and type set are
 * fixed at construction, while client info is optional and set later through a chaining setter.
 */
package org.cyberix.softwlc.notification.event;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * Waits for the next incoming event of the given types from a phone; the gateway answers when one
 * arrives.
 */
public final class GetIncomingEventRequest extends AbstractRequest<IncomingEventResponse> {

    private static final String SENDER = "sender";
    private static final String EVENT_TYPES = "eventTypes";
    private static final String CLIENT_INFO = "clientInfo";

    private final String sender;
    private final Set<EventType> eventTypes;
    private ClientInfo clientInfo;

    /**
     * A null sender or type set fails at once with a NullPointerException naming the argument; the
     * set is stored as given, not copied.
     */
    public GetIncomingEventRequest(@Nonnull String sender, @Nonnull Set<EventType> eventTypes) {
        this.sender = Objects.requireNonNull(sender, "sender");
        this.eventTypes = Objects.requireNonNull(eventTypes, "eventTypes");
    }

    /**
     * "sender" and "eventTypes" are required; the types are matched by constant name.
     */
    public GetIncomingEventRequest(JSONObject json) {
        this.sender = json.getString(SENDER);
        // Each element is cast to String and looked up by exact constant name, so "SMS" decodes
        // but "sms" throws IllegalArgumentException, and a non-string element throws
        // ClassCastException.
        List<EventType> types = JsonUtils.decodeArray(json.getJSONArray(EVENT_TYPES),
                elem -> EventType.valueOf((String) elem));
        // EnumSet.copyOf throws on an empty collection, so an empty array is turned into an empty
        // set explicitly.
        this.eventTypes = types.isEmpty() ? EnumSet.noneOf(EventType.class) : EnumSet.copyOf(types);
        this.clientInfo = JsonUtils.decode(json, CLIENT_INFO, ClientInfo::new);
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(SENDER, sender)
                .put(EVENT_TYPES, JsonUtils.encodeArray(eventTypes))
                .put(CLIENT_INFO, JsonUtils.encode(clientInfo));
    }

    @Override
    public IncomingEventResponse createResponse(JSONObject json) {
        return new IncomingEventResponse(json);
    }

    public String getSender() {
        return sender;
    }

    public Set<EventType> getEventTypes() {
        // Returns the stored set itself, so later changes by the caller show up in toJson.
        return eventTypes;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public GetIncomingEventRequest setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
        return this;
    }
}
