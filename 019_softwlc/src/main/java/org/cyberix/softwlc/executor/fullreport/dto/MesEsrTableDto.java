/*
 * Holds one row of the MES/ESR general table as six text fields, set together by the constructor
 * and read back through getters. Nothing is checked or formatted here, so the caller supplies the
 * MAC, address, serial and firmware strings exactly as they should appear.
 */
package org.cyberix.softwlc.executor.fullreport.dto;

/**
 * A row of the MES/ESR general table.
 */
public class MesEsrTableDto implements ReportDto {
    private String name;
    private String domain;
    private String mac;
    private String ip;
    private String serial;
    private String fwVersion;

    /**
     * All six arguments are strings in a fixed order, so the compiler cannot catch a swapped pair
     * such as serial and fwVersion.
     */
    public MesEsrTableDto(String name, String domain, String mac, String ip, String serial, String fwVersion) {
        this.name = name;
        this.domain = domain;
        this.mac = mac;
        this.ip = ip;
        this.serial = serial;
        this.fwVersion = fwVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }
}
