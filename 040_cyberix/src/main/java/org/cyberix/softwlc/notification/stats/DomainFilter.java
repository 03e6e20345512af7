package org.cyberix.softwlc.notification.stats;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * DomainFilter class.
 */
public final class DomainFilter {

    private static final String IS_NESTED = "is_nested";
    private static final String DOMAIN = "domain";

    private final boolean isNested;
    private final Domain domain;

    /**
     * Constructor.
     *
     * @param isNested is the filter nested
     * @param domain   the domain
     */
    public DomainFilter(boolean isNested, Domain domain) {
        this.isNested = isNested;
        this.domain = domain;
    }

    /**
     * @return is the filter nested.
     */
    public boolean isNested() {
        return isNested;
    }

    /**
     * @return the domain.
     */
    public Domain getDomain() {
        return domain;
    }

    /**
     * Creates a new instance from a json.
     *
     * @param jsonObject json
     * @return new instance or null if the param is null
     */
    @Nullable
    public static DomainFilter fromJson(@Nullable JSONObject jsonObject) {
        // A missing sub-object yields null, but once present, both "is_nested" and "domain" are
        // required and getBoolean or getString throws without them.
        if (jsonObject != null) {
            //noinspection ConstantConditions
            boolean isNested = jsonObject.getBoolean(IS_NESTED);
            //noinspection ConstantConditions
            String domain = jsonObject.getString(DOMAIN);
            return new DomainFilter(isNested, Domain.fromDomainString(domain));
        } else {
            return null;
        }
    }

    /**
     * Returns object presentation as json.
     *
     * @return json object
     */
    public JSONObject toJson() {
        // A null domain is put as null, which drops the key, so fromJson would then fail reading
        // this output back. The domain travels in its dotted form.
        return new JSONObject()
                .put(IS_NESTED, isNested)
                .put(DOMAIN, domain == null ? null : domain.toDomainString());
    }
}
