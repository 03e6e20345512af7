/*
 * Builds the filter used to query stored SMS records. The shared criteria (SSID, domains, time
 * range) sit in the base filter, and this class adds a free-form type and a set of MessageStatus
 * values, read from and written to JSON under "type" and "status". Setters return an SmsFilter so
 * calls can be chained. toMessageFilter passes only the shared criteria on to a MessageFilter.
 */
package org.cyberix.softwlc.notification.sms;

import java.time.Instant;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.stats.DomainFilter;
import org.cyberix.softwlc.notification.stats.ItemFilter;
import org.cyberix.softwlc.notification.stats.Ssid;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * SMS collection filter.
 * <p>
 * All setter methods can be chained.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class SmsFilter extends ItemFilter {

    private static final String TYPE = "type";
    private static final String STATUS = "status";

    private String type;
    private Set<MessageStatus> statuses = Collections.emptySet();

    /**
     * Creates an empty filter.
     */
    public SmsFilter() {
        super();
    }

    /**
     * Creates an instance from JSON.
     */
    public SmsFilter(final JSONObject json) {
        super(json);
        // optString yields an empty string when "type" is absent, so a filter encoded with a null
        // type decodes back with "" rather than null.
        this.type = json.optString(TYPE);
        // Each array element must be a string that names a MessageStatus constant exactly. A
        // non-string element throws ClassCastException and an unknown name throws
        // IllegalArgumentException.
        List<MessageStatus> smsStatusList = JsonUtils.decodeArray(json.optJSONArray(STATUS),
                elem -> MessageStatus.valueOf((String) elem));
        // EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, hence the
        // empty check. Duplicates collapse, so ["SENT","SENT"] becomes a one-element set.
        this.statuses = smsStatusList.isEmpty() ? Collections.emptySet() : EnumSet.copyOf(smsStatusList);
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(TYPE, this.type)
                .put(STATUS, JsonUtils.encodeArray(this.statuses));
    }

    @Override
    public SmsFilter clone() {
        return (SmsFilter) super.clone();
    }


    public String getType() {
        return this.type;
    }

    public SmsFilter setType(final String type) {
        this.type = type;
        return this;
    }

    public Set<MessageStatus> getStatuses() {
        return this.statuses;
    }

    public SmsFilter setStatuses(@Nonnull final Set<MessageStatus> statuses) {
        // Refusing null keeps getStatuses non-null, as the empty default and the JSON constructor
        // also do. The given set is stored as is, so the caller's later changes to it show
        // through.
        this.statuses = Objects.requireNonNull(statuses);
        return this;
    }

    /**
     * The common criteria only; type and statuses are left to the caller.
     */
    public MessageFilter toMessageFilter() {
        return copyTo(new MessageFilter());
    }

    // These overrides only narrow the return type, so a chain started on an SmsFilter can still
    // reach setType and setStatuses.
    @Override
    public SmsFilter setSsid(final Ssid ssid) {
        return (SmsFilter) super.setSsid(ssid);
    }

    @Override
    public SmsFilter setGeoDomain(final DomainFilter geoDomain) {
        return (SmsFilter) super.setGeoDomain(geoDomain);
    }

    @Override
    public SmsFilter setTimeStart(final Instant timeStart) {
        return (SmsFilter) super.setTimeStart(timeStart);
    }

    @Override
    public SmsFilter setTimeEnd(final Instant timeEnd) {
        return (SmsFilter) super.setTimeEnd(timeEnd);
    }

    @Override
    public SmsFilter setDomain(final DomainFilter domain) {
        return (SmsFilter) super.setDomain(domain);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{'
                + "type='" + this.type + '\''
                + ", statuses=" + this.statuses
                + '}';
    }
}
