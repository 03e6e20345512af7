/*
 * Base for stored items: it gives each item an id, a last-update time and an optional ClientInfo,
 * and reads and writes them as JSON under the keys _id, timeUpdated and clientInfo. An item is
 * built either from JSON or new with a generated id.
 */
package org.cyberix.softwlc.notification;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.cyberix.softwlc.notification.api.Message;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

public abstract class CollectionItem implements Message {

    public static final String FIELD_ID = "_id";
    public static final String FIELD_TIME_UPDATED = "timeUpdated";

    public static final String FIELD_CLIENT_INFO = "clientInfo";

    /**
     * Never changes after construction; it is either read from JSON or freshly generated.
     */
    private final String id;
    private Instant timeUpdated;

    private ClientInfo clientInfo;

    /**
     * _id is mandatory, since org.json's getString throws JSONException when it is missing.
     * timeUpdated is read with optJSONObject, which yields null for an absent key. clientInfo is
     * decoded through ClientInfo's JSON constructor.
     */
    public CollectionItem(final JSONObject json) {
        this.id = json.getString(FIELD_ID);
        this.timeUpdated = JsonUtils.decodeDateTime(json.optJSONObject(FIELD_TIME_UPDATED));
        clientInfo = JsonUtils.decode(json, FIELD_CLIENT_INFO, ClientInfo::new);
    }

    /**
     * A new item gets a random UUID string as its id, while the time and client info stay null
     * until set.
     */
    public CollectionItem() {
        id = UUID.randomUUID().toString();
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject()
                .put(FIELD_ID, id)
                .put(FIELD_TIME_UPDATED, JsonUtils.encodeDateTime(timeUpdated))
                .put(FIELD_CLIENT_INFO, JsonUtils.encode(clientInfo));
    }

    public String getId() {
        return id;
    }

    public Instant getTimeUpdated() {
        return timeUpdated;
    }

    public CollectionItem setTimeUpdated(Instant timeUpdated) {
        this.timeUpdated = timeUpdated;
        return this;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public CollectionItem setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
        return this;
    }

    /**
     * Equality needs the exact same runtime class plus equal id, time and client info. Fields a
     * subclass adds take part only if that subclass overrides equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CollectionItem that = (CollectionItem) o;
        return Objects.equals(id, that.id) && Objects.equals(timeUpdated, that.timeUpdated) && Objects.equals(clientInfo, that.clientInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, timeUpdated, clientInfo);
    }

    /**
     * Starts with the runtime simple class name, so instances of different subclasses can be told
     * apart in the output.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
               "id='" + id + '\'' +
               ", timeUpdated=" + timeUpdated +
               ", clientInfo=" + clientInfo +
               '}';
    }
}
