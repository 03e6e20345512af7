package org.cyberix.softwlc.notification.stats;

/**
 * Fields which users may group by.
 */
public enum GroupByField {
    /**
     * NONE means no grouping; SSID and DOMAIN forbid an SSID filter in the request.
     */
    SSID("ssid"), DOMAIN("domain"), GEO_DOMAIN("geodomain"), PORTAL("portal"), NONE("none");

    private final String alias;

    GroupByField(String alias) {
        this.alias = alias;
    }

    /**
     * Name of the column alias the gateway groups by.
     */
    public String getAlias() {
        return alias;
    }
}
