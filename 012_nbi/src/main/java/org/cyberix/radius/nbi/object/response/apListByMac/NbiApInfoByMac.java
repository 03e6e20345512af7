/*
 * Holds what is known about one access point found by its MAC: mac, name, ip, type and domain, an
 * availability value, firmware version and serial number. It is built whole through the
 * eight-argument constructor or field by field with setters. NbiApInfoByMacResponse collects these
 * objects.
 */
package org.cyberix.radius.nbi.object.response.apListByMac;

/**
 * An access point of the EMS by its MAC.
 */
public class NbiApInfoByMac {
    /**
     * Key of the lookup; nothing here normalizes its letter case or separators.
     */
    private String mac;
    private String name;
    private String ip;
    private String type;
    private String domain;
    /**
     * An Integer rather than an int, so a missing value can stay null and be told apart from 0.
     */
    private Integer available;
    private String fwVersion;
    private String serialNumber;

    public NbiApInfoByMac() {
    }

    /**
     * Arguments follow field order, and seven of the eight are Strings, so swapping two of them
     * still compiles and silently stores values in the wrong fields.
     */
    public NbiApInfoByMac(String mac, String name, String ip, String type, String domain, Integer available, String fwVersion, String serialNumber) {
        this.mac = mac;
        this.name = name;
        this.ip = ip;
        this.type = type;
        this.domain = domain;
        this.available = available;
        this.fwVersion = fwVersion;
        this.serialNumber = serialNumber;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Integer getAvailable() {
        return available;
    }

    public void setAvailable(Integer available) {
        this.available = available;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
