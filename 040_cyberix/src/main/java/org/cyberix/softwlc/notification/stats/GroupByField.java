package org.cyberix.softwlc.notification.stats;

/**
 * Fields which users may group by.
 */
public enum GroupByField {
    /**
     * NONE means no grouping; SSID and DOMAIN forbid an SSID filter in the request.
     */
    SSID, DOMAIN, GEO_DOMAIN, PORTAL, NONE
}
