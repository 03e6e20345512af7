/*
 * Carries criteria shared by concrete filters: a time window, domain and geo-domain filters, and
 * an SSID, with @Data adding getters, equals, hashCode and toString.
 */
package org.cyberix.softwlc.notification;

import java.time.Instant;

import lombok.Data;
import org.cyberix.softwlc.notification.stats.DomainFilter;

@Data
public abstract class AbstractFilter {

    private Instant timeStart;
    private Instant timeEnd;

    private DomainFilter domain;

    private DomainFilter geoDomain;

    private String ssid;

    /**
     * Returns this for chaining, so Lombok skips its own setter of this name; the return type is
     * AbstractFilter, so subclass setters must come before these in a chain.
     */
    public AbstractFilter setTimeStart(Instant timeStart) {
        this.timeStart = timeStart;
        return this;
    }

    public AbstractFilter setTimeEnd(Instant timeEnd) {
        this.timeEnd = timeEnd;
        return this;
    }

    public AbstractFilter setDomain(DomainFilter domain) {
        this.domain = domain;
        return this;
    }

    public AbstractFilter setGeoDomain(DomainFilter geoDomain) {
        this.geoDomain = geoDomain;
        return this;
    }

    public AbstractFilter setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

}
