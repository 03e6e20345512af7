/*
 * Counts incoming events per EventType in an EnumMap and maps them to a JSON object whose keys are
 * the lower-case constant names, e.g. CALL_COMPLETION becomes "call_completion" and back. Types
 * never set are absent from both the map and the JSON, and read as zero.
 */
package org.cyberix.softwlc.notification.event;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.cyberix.softwlc.notification.api.Message;
import org.json.JSONObject;

/**
 * Статистика по входящим событиям
 */
public final class EventStatistics implements Message {
    private final Map<EventType, Long> map;

    public EventStatistics() {
        map = new EnumMap<>(EventType.class);
    }

    public EventStatistics(JSONObject json) {
        map = new EnumMap<>(EventType.class);
        // json::keys adapts the key iterator into a one-pass Iterable for this loop. A key that
        // names no constant after upper-casing makes valueOf throw IllegalArgumentException, and a
        // non-numeric value makes getLong throw.
        for (String keyString : (Iterable<String>) json::keys) {
            EventType key = EventType.valueOf(keyString.toUpperCase(Locale.ROOT));
            map.put(key, json.getLong(keyString));
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Locale.ROOT keeps the case mapping independent of the default locale, matching the
        // upper-casing in the constructor.
        map.forEach((key, value) -> json.put(key.name().toLowerCase(Locale.ROOT), value));
        return json;
    }

    public void setCount(EventType type, long count) {
        map.put(type, count);
    }

    public long getCount(EventType type) {
        return map.getOrDefault(type, 0L);
    }

    public EventStatistics setSmsCount(long smsCount) {
        setCount(EventType.SMS, smsCount);
        return this;
    }

    public long getSmsCount() {
        return getCount(EventType.SMS);
    }

    public EventStatistics setCallCount(long callCount) {
        setCount(EventType.CALL, callCount);
        return this;
    }

    public long getCallCount() {
        return getCount(EventType.CALL);
    }

    public EventStatistics setCallCompletionCount(long callCompletionCount) {
        setCount(EventType.CALL_COMPLETION, callCompletionCount);
        return this;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
