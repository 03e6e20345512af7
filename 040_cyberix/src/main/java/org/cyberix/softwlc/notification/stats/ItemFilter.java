/*
 * Holds the common query criteria (SSID, domain, geo domain and time range), writes them to JSON
 * and reads them back, and copies them into a database-side AbstractFilter through copyTo. The
 * setters keep SSID and domain mutually exclusive, while the time order is checked only when
 * writing JSON. Setters return this for chaining, and subclasses override them to narrow the
 * return type.
 */
package org.cyberix.softwlc.notification.stats;

import java.time.Instant;

import org.cyberix.softwlc.notification.AbstractFilter;
import org.cyberix.softwlc.notification.api.Message;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * Base class for filter.
 */
public class ItemFilter implements Message, Cloneable {

    private static final String SSID = "ssid";
    private static final String DOMAIN = "domain";
    private static final String GEO_DOMAIN = "geoDomain";
    private static final String TIME_START = "timeStart";
    private static final String TIME_END = "timeEnd";

    private Ssid ssid;
    private DomainFilter domain;
    private DomainFilter geoDomain;
    private Instant timeStart;
    private Instant timeEnd;

    public ItemFilter() {
    }

    /**
     * Constructor.
     *
     * @param json json presentation
     */
    public ItemFilter(JSONObject json) {
        // optJSONObject yields null for an absent or non-object key. The domain, geo domain and
        // time fields then stay null. This constructor does not enforce the SSID/domain
        // exclusivity.
        this.ssid = Ssid.fromJson(json.optJSONObject(SSID));
        this.domain = DomainFilter.fromJson(json.optJSONObject(DOMAIN));
        this.geoDomain = DomainFilter.fromJson(json.optJSONObject(GEO_DOMAIN));
        // Times are stored as objects holding epoch milliseconds under "$datetime".
        this.timeStart = JsonUtils.decodeDateTime(json.optJSONObject(TIME_START));
        this.timeEnd = JsonUtils.decodeDateTime(json.optJSONObject(TIME_END));
    }

    @Override
    public JSONObject toJson() {
        // Because the order is checked only here, an inverted range can sit in the filter and
        // fails only on serialization. For example, start 10:00 and end 09:00 throws, while equal
        // instants pass.
        if (timeStart != null && timeEnd != null) {
            if (timeStart.isAfter(timeEnd)) {
                throw new IllegalArgumentException("Start time must not be greater than end time");
            }
        }

        // Null criteria are put as null, which removes their keys, so the JSON constructor reads
        // them back as null.
        return new JSONObject()
                .put(SSID, ssid != null ? ssid.toJson() : null)
                .put(DOMAIN, domain != null ? domain.toJson() : null)
                .put(GEO_DOMAIN, geoDomain != null ? geoDomain.toJson() : null)
                .put(TIME_START, JsonUtils.encodeDateTime(timeStart))
                .put(TIME_END, JsonUtils.encodeDateTime(timeEnd));
    }

    public Ssid getSsid() {
        return ssid;
    }

    public ItemFilter setSsid(Ssid ssid) {
        // Any call throws while a domain is set, even one passing null. To switch from domain to
        // SSID, first call setDomain(null), which is allowed while no SSID is set, and then call
        // setSsid.
        if (domain != null) {
            throw new IllegalArgumentException("Can`t simultaneously set ssid and domain!");
        }

        this.ssid = ssid;
        return this;
    }

    public DomainFilter getGeoDomain() {
        return geoDomain;
    }

    public ItemFilter setGeoDomain(DomainFilter geoDomain) {
        this.geoDomain = geoDomain;
        return this;
    }

    /**
     * @return start of the time range or {@code null} in case no start is set
     */
    public Instant getTimeStart() {
        return timeStart;
    }

    public ItemFilter setTimeStart(Instant timeStart) {
        this.timeStart = timeStart;
        return this;
    }

    /**
     * @return end of the time range or {@code null} in case no end is set
     */
    public Instant getTimeEnd() {
        return timeEnd;
    }

    public ItemFilter setTimeEnd(Instant timeEnd) {
        this.timeEnd = timeEnd;
        return this;
    }

    public DomainFilter getDomain() {
        return domain;
    }

    public ItemFilter setDomain(DomainFilter domain) {
        // This mirrors the check in setSsid: once an SSID is set, every setDomain call throws,
        // including setDomain(null).
        if (ssid != null) {
            throw new IllegalArgumentException("Can`t simultaneously set ssid and domain!");
        }

        this.domain = domain;
        return this;
    }

    /**
     * Copies the common criteria into a database-side filter.
     */
    protected <T extends AbstractFilter> T copyTo(T filter) {
        // The SSID is handed over as its plain string rather than the Ssid object, while the
        // domain filters pass as is. The same target is returned so callers can keep setting
        // subclass fields.
        filter.setTimeStart(timeStart)
                .setTimeEnd(timeEnd)
                .setDomain(domain)
                .setGeoDomain(geoDomain)
                .setSsid(ssid != null ? ssid.getSsid() : null);
        return filter;
    }

    @Override
    public String toString() {
        // Only the Domain of each domain filter is printed, so the nested flag does not appear.
        return getClass().getSimpleName() + "{"
                + "ssid=" + (ssid != null ? ssid.getSsid() : null) + ", "
                + "domain=" + (domain != null ? domain.getDomain() : null) + ", "
                + "geoDomain=" + (geoDomain != null ? geoDomain.getDomain() : null) + ", "
                + "timeStart=" + timeStart + ", "
                + "timeEnd=" + timeEnd
                + '}';
    }

    @Override
    public ItemFilter clone() {
        try {
            // The class implements Cloneable, so Object.clone cannot throw here, which is why the
            // catch is turned into an AssertionError. The copy is shallow.
            return (ItemFilter) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
