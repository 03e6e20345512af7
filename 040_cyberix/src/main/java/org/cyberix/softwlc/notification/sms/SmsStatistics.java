package org.cyberix.softwlc.notification.sms;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.cyberix.softwlc.notification.api.Message;
import org.json.JSONObject;

/**
 * SMS count statistics. All counts are zero by default.
 * <p>
 * All setter methods can be chained.
 */
@SuppressWarnings("WeakerAccess")
public final class SmsStatistics implements Message {

    /**
     * Unset statuses have no entry at all; the getters report 0 for them, but toJson leaves them
     * out entirely.
     */
    private final Map<SmsStatus, Long> map = new EnumMap<>(SmsStatus.class);

    /**
     * Creates an empty statistics.
     */
    public SmsStatistics() {
    }

    /**
     * Creates an instance with values from JSON.
     */
    public SmsStatistics(final JSONObject json) {
        // Keys are upper-cased before lookup, so "sent" and "SENT" both decode; any key that is
        // not a status name makes valueOf throw.
        for (String key : json.keySet()) {
            SmsStatus status = SmsStatus.valueOf(key.toUpperCase(Locale.ROOT));
            // getLong also throws if the value cannot be read as a number.
            this.map.put(status, json.getLong(key));
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Names are written in lower case, mirroring the upper-casing in the JSON constructor, so
        // encoding and decoding round-trip.
        this.map.forEach((key, value) ->
                json.put(key.name()
                        .toLowerCase(Locale.ROOT), value));
        return json;
    }


    public void setCount(final SmsStatus status, final long count) {
        // A count set to 0 is still stored and will be encoded, unlike a status that was never
        // set.
        this.map.put(status, count);
    }

    public long getCount(final SmsStatus status) {
        // Missing statuses read as 0, so the getters never return null.
        return this.map.getOrDefault(status, 0L);
    }

    public long getSent() {
        return getCount(SmsStatus.SENT);
    }

    public SmsStatistics setSent(final long sent) {
        setCount(SmsStatus.SENT, sent);
        return this;
    }

    public long getDelivered() {
        return getCount(SmsStatus.DELIVERED);
    }

    public SmsStatistics setDelivered(final long delivered) {
        setCount(SmsStatus.DELIVERED, delivered);
        return this;
    }

    public long getConfirmed() {
        return getCount(SmsStatus.CONFIRMED);
    }

    public SmsStatistics setConfirmed(final long confirmed) {
        setCount(SmsStatus.CONFIRMED, confirmed);
        return this;
    }

    public long getFailed() {
        return getCount(SmsStatus.FAILED);
    }

    public SmsStatistics setFailed(final long failed) {
        setCount(SmsStatus.FAILED, failed);
        return this;
    }


    @Override
    public String toString() {
        return this.map.toString();
    }
}
