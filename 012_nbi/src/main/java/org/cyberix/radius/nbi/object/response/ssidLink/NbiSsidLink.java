/*
 * Describes one SSID-to-NAS link: a numeric link id, the SSID's name and domain, and the NAS IP as
 * text. The four-argument constructor fills all fields at once; NbiSsidLinkExtended reuses it and
 * adds override parameters.
 */
package org.cyberix.radius.nbi.object.response.ssidLink;

/**
 * A link of an SSID to a NAS: link id, SSID name and domain, NAS IP.
 */
public class NbiSsidLink {
    /**
     * Primitive int, so a link built with the no-argument constructor has id 0.
     */
    private int id;
    private String ssidName;
    private String ssidDomain;
    /**
     * The IP is kept as a string with no format check.
     */
    private String nasIp;

    public NbiSsidLink() {
    }

    public NbiSsidLink(int id, String ssidName, String ssidDomain, String nasIp) {
        this.id = id;
        this.ssidName = ssidName;
        this.ssidDomain = ssidDomain;
        this.nasIp = nasIp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSsidName() {
        return ssidName;
    }

    public void setSsidName(String ssidName) {
        this.ssidName = ssidName;
    }

    public String getSsidDomain() {
        return ssidDomain;
    }

    public void setSsidDomain(String ssidDomain) {
        this.ssidDomain = ssidDomain;
    }

    public String getNasIp() {
        return nasIp;
    }

    public void setNasIp(String nasIp) {
        this.nasIp = nasIp;
    }
}
