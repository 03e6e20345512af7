/*
 * Mutable bean carrying the display values for SSID settings, with every property held as a
 * string, counts included.
 */
package org.cyberix.softwlc.executor.fullreport;

public class SsidSettings {

    /**
     * All fields start as empty strings, so a getter returns "" rather than null until a setter
     * stores something else, which may itself be null.
     */
    private String portalAuthorization = "";
    private String ssidSecurityType = "";
    private String ssidType = "";
    private String ssidStatus = "";
    private String vapStatus = "";
    /**
     * Counts are held as text like the other fields, so any arithmetic on them needs parsing
     * first.
     */
    private String apCount = "";
    private String apVapUpCount = "";

    public String getPortalAuthorization() {
        return portalAuthorization;
    }

    public void setPortalAuthorization(String portalAuthorization) {
        this.portalAuthorization = portalAuthorization;
    }

    public String getSsidSecurityType() {
        return ssidSecurityType;
    }

    public void setSsidSecurityType(String ssidSecurityType) {
        this.ssidSecurityType = ssidSecurityType;
    }

    public String getSsidType() {
        return ssidType;
    }

    public void setSsidType(String ssidType) {
        this.ssidType = ssidType;
    }

    public String getSsidStatus() {
        return ssidStatus;
    }

    public void setSsidStatus(String ssidStatus) {
        this.ssidStatus = ssidStatus;
    }

    public String getVapStatus() {
        return vapStatus;
    }

    public void setVapStatus(String vapStatus) {
        this.vapStatus = vapStatus;
    }

    public String getApCount() {
        return apCount;
    }

    public void setApCount(String apCount) {
        this.apCount = apCount;
    }

    public String getApVapUpCount() {
        return apVapUpCount;
    }

    public void setApVapUpCount(String apVapUpCount) {
        this.apVapUpCount = apVapUpCount;
    }
}
