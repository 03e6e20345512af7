/*
 * Holds the client context (SSID, two domains, portal, organization) that stored items carry, and
 * converts it to and from a JSON object keyed by the FIELD_ constants. The JSON constructor and
 * toJson mirror each other, so a round trip keeps every set field. Domains are parsed from strings
 * and written back as strings through Domain. Setters return this so calls can be chained.
 */
package org.cyberix.softwlc.notification;

import java.util.Objects;

import org.cyberix.softwlc.notification.api.Message;
import org.cyberix.softwlc.notification.stats.Domain;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * Client context attached to stored items. Domain and geoDomain travel in their dotted form and
 * are held in memory as {@link Domain}.
 */
public final class ClientInfo implements Message {

    /**
     * These keys are used both when reading in the JSON constructor and when writing in toJson, so
     * renaming one changes the JSON format in both directions.
     */
    public static final String FIELD_SSID = "ssid";
    public static final String FIELD_DOMAIN = "domain";
    public static final String FIELD_GEO_DOMAIN = "geoDomain";
    public static final String FIELD_PORTAL = "portal";
    public static final String FIELD_ORGANIZATION = "organization";

    private String ssid;
    private Domain domain;
    private Domain geoDomain;
    private String portal;
    private String organization;

    /**
     * Leaves all five fields null, so toJson on such an object yields an empty JSON object.
     */
    public ClientInfo() {}

    /**
     * Each field is read by its key on its own. For example, {"ssid":"guest"} gives ssid "guest"
     * and leaves the other four fields null.
     */
    public ClientInfo(final JSONObject json) {
        this.ssid = JsonUtils.getStringOrNull(json, FIELD_SSID);
        // A missing field stays null.
        this.domain = Domain.fromDomainString(JsonUtils.getStringOrNull(json, FIELD_DOMAIN));
        this.geoDomain = Domain.fromDomainString(JsonUtils.getStringOrNull(json, FIELD_GEO_DOMAIN));
        this.portal = JsonUtils.getStringOrNull(json, FIELD_PORTAL);
        this.organization = JsonUtils.getStringOrNull(json, FIELD_ORGANIZATION);
    }

    /**
     * Example: an object with only ssid "guest" serialises to {"ssid":"guest"}, which the JSON
     * constructor reads back into an equal object.
     */
    @Override
    public JSONObject toJson() {
        // Domains go back to their dotted form. org.json drops a key whose value is null, so unset
        // fields are omitted from the output.
        return new JSONObject()
                .put(FIELD_SSID, ssid)
                .put(FIELD_DOMAIN, domain == null ? null : domain.toDomainString())
                .put(FIELD_GEO_DOMAIN, geoDomain == null ? null : geoDomain.toDomainString())
                .put(FIELD_PORTAL, portal)
                .put(FIELD_ORGANIZATION, organization);
    }

    public String getOrganization() {
        return organization;
    }

    /**
     * Like the other setters, this returns this, so calls chain as new
     * ClientInfo().setSsid("guest").setPortal("p").
     */
    public ClientInfo setOrganization(String organization) {
        this.organization = organization;
        return this;
    }

    public String getPortal() {
        return portal;
    }

    public ClientInfo setPortal(String portal) {
        this.portal = portal;
        return this;
    }

    public Domain getGeoDomain() {
        return geoDomain;
    }

    public ClientInfo setGeoDomain(Domain geoDomain) {
        this.geoDomain = geoDomain;
        return this;
    }

    public String getSsid() {
        return ssid;
    }

    public ClientInfo setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public Domain getDomain() {
        return domain;
    }

    public ClientInfo setDomain(Domain domain) {
        this.domain = domain;
        return this;
    }

    /**
     * Compares all five fields with Objects.equals, so two nulls count as equal. The getClass
     * check needs the exact same class, and the class is final.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClientInfo that = (ClientInfo) o;
        return Objects.equals(ssid, that.ssid) && Objects.equals(domain, that.domain) && Objects.equals(geoDomain, that.geoDomain) && Objects.equals(portal, that.portal) && Objects.equals(organization, that.organization);
    }

    /**
     * Hashes the same five fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {

        return Objects.hash(ssid, domain, geoDomain, portal, organization);
    }

    /**
     * A null field prints as the text null inside the quotes.
     */
    @Override
    public String toString() {
        return "ClientInfo{" +
               "ssid='" + ssid + '\'' +
               ", domain='" + domain + '\'' +
               ", geoDomain='" + geoDomain + '\'' +
               ", portal='" + portal + '\'' +
               ", organization='" + organization + '\'' +
               '}';
    }
}
