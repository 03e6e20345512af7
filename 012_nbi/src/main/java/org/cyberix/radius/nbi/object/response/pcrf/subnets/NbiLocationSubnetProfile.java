/*
 * A flat bean of ten String fields and one Integer, filled by setters and read back through
 * getters with no checks or defaults between them. Every field starts null, including subnetType,
 * so an unset type is distinct from any numeric type.
 */
package org.cyberix.radius.nbi.object.response.pcrf.subnets;

/**
 * A subnet profile of a location (PCRF subnets): user and AP domain, location, portal, subnet, VRF, AP,
 * SSID, NAS and MAC, and the subnet type.
 */
public class NbiLocationSubnetProfile {
    private String userDomain;
    private String location;
    private String portalId;
    private String subnetName;
    private String vrf;
    /**
     * userDomain and apDomain are separate strings, and nothing here requires them to match.
     */
    private String apDomain;
    private String apId;
    private String ssid;
    /**
     * nasIp and mac are stored as given, without any format check.
     */
    private String nasIp;
    private String mac;
    /**
     * subnetType is an Integer rather than an int, so unboxing a null value throws
     * NullPointerException. Compare it with equals or check for null first, because == on two
     * Integer objects compares references, not values, outside the small cached range.
     */
    private Integer subnetType;

    public NbiLocationSubnetProfile() {
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPortalId() {
        return portalId;
    }

    public void setPortalId(String portalId) {
        this.portalId = portalId;
    }

    public String getSubnetName() {
        return subnetName;
    }

    public void setSubnetName(String subnetName) {
        this.subnetName = subnetName;
    }

    public String getVrf() {
        return vrf;
    }

    public void setVrf(String vrf) {
        this.vrf = vrf;
    }

    public String getApDomain() {
        return apDomain;
    }

    public void setApDomain(String apDomain) {
        this.apDomain = apDomain;
    }

    public String getApId() {
        return apId;
    }

    public void setApId(String apId) {
        this.apId = apId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getNasIp() {
        return nasIp;
    }

    public void setNasIp(String nasIp) {
        this.nasIp = nasIp;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Integer getSubnetType() {
        return subnetType;
    }

    public void setSubnetType(Integer subnetType) {
        this.subnetType = subnetType;
    }
}
