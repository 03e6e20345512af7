/*
 * Acts as a map key made of an SSID name, its domain and an optional AP domain. All three fields
 * are final, and equality and hashing use all three, so separately built keys with the same values
 * find the same entry.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless;

import java.io.Serializable;
import java.util.Objects;

/** Key of the map mysqlSsid: SSID name, its domain and the AP's domain (the last may be null). */
public class SsidKey implements Serializable {

    private final String ssid;
    private final String domain;
    private final String apDomain;

    public SsidKey(String ssid, String domain, String apDomain) {
        this.ssid = ssid;
        this.domain = domain;
        this.apDomain = apDomain;
    }

    /**
     * Leaves apDomain null, so this key equals a three-argument key only when that key's AP domain
     * is also null.
     */
    public SsidKey(String ssid, String domain) {
        this(ssid, domain, null);
    }

    public String getSsid() {
        return ssid;
    }

    public String getDomain() {
        return domain;
    }

    public String getApDomain() {
        return apDomain;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null argument fails instanceof, so the method returns false.
        if (!(o instanceof SsidKey k)) return false;
        // Objects.equals treats two null fields as equal, which lets keys with a null AP domain
        // match each other.
        return Objects.equals(ssid, k.ssid) && Objects.equals(domain, k.domain) && Objects.equals(apDomain, k.apDomain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid, domain, apDomain);
    }

    @Override
    public String toString() {
        return "SsidKey{ssid='" + ssid + "', domain='" + domain + "', apDomain='" + apDomain + "'}";
    }
}
