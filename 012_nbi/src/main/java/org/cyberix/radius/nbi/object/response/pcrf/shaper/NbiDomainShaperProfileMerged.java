/*
 * Pairs one domain string with an array of NbiSsidShaperProfileMerged entries; the getter returns
 * the stored array itself, and an unset array is null rather than empty.
 */
package org.cyberix.radius.nbi.object.response.pcrf.shaper;

/**
 * The AP domain with the shapers of its SSIDs.
 */
public class NbiDomainShaperProfileMerged {
    private String domain;
    private NbiSsidShaperProfileMerged[] ssid;

    public NbiDomainShaperProfileMerged() {
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public NbiSsidShaperProfileMerged[] getSsid() {
        return ssid;
    }

    public void setSsid(NbiSsidShaperProfileMerged[] ssid) {
        this.ssid = ssid;
    }
}
