/*
 * A bean with a name, an SSID domain, a VLAN id and four rates, each held in a boxed type so that
 * any of them can be null when not set.
 */
package org.cyberix.radius.nbi.object.response.pcrf.shaper;

/**
 * The shaper of one SSID in an AP domain: VLAN, average and peak up and down.
 */
public class NbiSsidShaperProfileMerged {
    private String name;
    private String ssidDomain;
    /**
     * Every numeric field is boxed, so assigning a null result from getAverageUp or getVlanid to a
     * long or int throws NullPointerException; check for null before unboxing. Up and down,
     * average and peak are four separate values, and nothing ties one to another.
     */
    private Integer vlanid;
    private Long averageUp;
    private Long peakUp;
    private Long averageDown;
    private Long peakDown;

    public NbiSsidShaperProfileMerged() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSsidDomain() {
        return ssidDomain;
    }

    public void setSsidDomain(String ssidDomain) {
        this.ssidDomain = ssidDomain;
    }

    public Integer getVlanid() {
        return vlanid;
    }

    public void setVlanid(Integer vlanid) {
        this.vlanid = vlanid;
    }

    public Long getAverageUp() {
        return averageUp;
    }

    public void setAverageUp(Long averageUp) {
        this.averageUp = averageUp;
    }

    public Long getPeakUp() {
        return peakUp;
    }

    public void setPeakUp(Long peakUp) {
        this.peakUp = peakUp;
    }

    public Long getAverageDown() {
        return averageDown;
    }

    public void setAverageDown(Long averageDown) {
        this.averageDown = averageDown;
    }

    public Long getPeakDown() {
        return peakDown;
    }

    public void setPeakDown(Long peakDown) {
        this.peakDown = peakDown;
    }
}
