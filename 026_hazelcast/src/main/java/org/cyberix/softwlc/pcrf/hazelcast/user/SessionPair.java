/*
 * Pairs a session key with its stored value, for example from a map entry, so pairs can be sorted
 * by key and rendered as one flat JSON object.
 */
package org.cyberix.softwlc.pcrf.hazelcast.user;

import io.vertx.core.json.JsonObject;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SessionPair implements Comparable<SessionPair> {
    private final SessionKey key;
    private final UserSessionValue value;

    SessionPair(SessionKey key, UserSessionValue value) {
        this.key = key;
        this.value = value;
    }

    public SessionPair(Map.Entry<SessionKey, UserSessionValue> entry) {
        this.key = entry.getKey();
        this.value = entry.getValue();
    }

    public SessionKey getKey() {
        return key;
    }

    public UserSessionValue getValue() {
        return value;
    }

    @Override
    public int compareTo(@NotNull SessionPair o) {
        // Pairs with null keys sort before all others and are equal to each other; otherwise
        // SessionKey ordering decides.
        if(key == null && o.key == null) {
            return 0;
        } else if(key == null) {
            return -1;
        } else if(o.key == null) {
            return 1;
        }
        return key.compareTo(o.key);
    }

    public JsonObject toJson() {
        JsonObject result = new JsonObject();
        // Key fields go in first, so a value field with the same name overwrites them in the
        // merged object.
        if(key != null) result.mergeIn(new JsonObject(key.toMap()));
        if(value != null) result.mergeIn(new JsonObject(value.toMap()));
        return result;
    }

    @Override
    public String toString() {
        return "SessionPair{key=" + key + ", value=" + value + '}';
    }
}
