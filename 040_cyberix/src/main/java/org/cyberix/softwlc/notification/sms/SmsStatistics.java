/*
 * Holds per-status SMS counts and, separately, per-status counts of sent parts, each in an EnumMap
 * keyed by MessageStatus. In JSON the keys are lower-case status names, with part counts nested
 * under "parts", and the JSON constructor reverses that mapping. A status never set reads as 0,
 * and the named getters and setters are shortcuts for four statuses.
 */
package org.cyberix.softwlc.notification.sms;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.api.Message;
import org.json.JSONObject;

/**
 * SMS count statistics. All counts are zero by default.
 * <p>
 * All setter methods can be chained.
 */
@SuppressWarnings("WeakerAccess")
public final class SmsStatistics implements Message {

    private static final String PARTS = "parts";

    /**
     * An EnumMap iterates in enum declaration order, so toJson and toString list statuses in that
     * order whatever order they were set in.
     */
    private final Map<MessageStatus, Long> map = new EnumMap<>(MessageStatus.class);

    /**
     * Sent parts per status, carried under "parts" in the same lower-case form.
     */
    private final Map<MessageStatus, Integer> parts = new EnumMap<>(MessageStatus.class);

    /**
     * Creates an empty statistics.
     */
    public SmsStatistics() {
    }

    /**
     * Creates an instance with values from JSON.
     */
    public SmsStatistics(final JSONObject json) {
        for (String key : json.keySet()) {
            // "parts" holds the nested part counts rather than a status name, so it is skipped
            // here and read separately below.
            if (PARTS.equals(key)) {
                continue;
            }
            // Locale.ROOT keeps case conversion independent of the default locale, so "sent"
            // always becomes SENT. A key naming no constant throws IllegalArgumentException, and a
            // non-numeric value makes getLong throw a JSONException.
            MessageStatus status = MessageStatus.valueOf(key.toUpperCase(Locale.ROOT));
            this.map.put(status, json.getLong(key));
        }
        JSONObject partsJson = json.optJSONObject(PARTS);
        if (partsJson != null) {
            for (String key : partsJson.keySet()) {
                // For example, {"sent": 3, "parts": {"sent": 5}} gives SENT a count of 3 and 5
                // parts.
                this.parts.put(MessageStatus.valueOf(key.toUpperCase(Locale.ROOT)), partsJson.getInt(key));
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        this.map.forEach((key, value) ->
                json.put(key.name()
                        .toLowerCase(Locale.ROOT), value));
        // The "parts" object is written only when at least one part count was set; otherwise the
        // output is a flat object of counts.
        if (!this.parts.isEmpty()) {
            JSONObject partsJson = new JSONObject();
            this.parts.forEach((key, value) -> partsJson.put(key.name().toLowerCase(Locale.ROOT), value));
            json.put(PARTS, partsJson);
        }
        return json;
    }


    public void setCount(final MessageStatus status, final long count) {
        this.map.put(status, count);
    }

    public long getCount(final MessageStatus status) {
        // Statuses that were never set default to 0; without the default, unboxing a null to long
        // would throw.
        return this.map.getOrDefault(status, 0L);
    }

    public void setParts(final MessageStatus status, final int partsSent) {
        this.parts.put(status, partsSent);
    }

    public int getParts(final MessageStatus status) {
        return this.parts.getOrDefault(status, 0);
    }

    public long getSent() {
        return getCount(MessageStatus.SENT);
    }

    public SmsStatistics setSent(final long sent) {
        setCount(MessageStatus.SENT, sent);
        return this;
    }

    public long getDelivered() {
        return getCount(MessageStatus.DELIVERED);
    }

    public SmsStatistics setDelivered(final long delivered) {
        setCount(MessageStatus.DELIVERED, delivered);
        return this;
    }

    public long getConfirmed() {
        return getCount(MessageStatus.CONFIRMED);
    }

    public SmsStatistics setConfirmed(final long confirmed) {
        setCount(MessageStatus.CONFIRMED, confirmed);
        return this;
    }

    public long getFailed() {
        return getCount(MessageStatus.FAILED);
    }

    public SmsStatistics setFailed(final long failed) {
        setCount(MessageStatus.FAILED, failed);
        return this;
    }


    @Override
    public String toString() {
        // Shows only the counts; part counts are left out.
        return this.map.toString();
    }
}
