/*
 * Identifies one device by its name, domain, MAC, IP address, serial number and firmware version,
 * all held as strings, and attaches its measured series through a wrapper object.
 */
package org.cyberix.radius.nbi.object.ems.xml.retrievemesandesrstatisticresponse;

/**
 * One MES or ESR device with its RRD tasks.
 */
public class MesEsrDeviceItem {
    private String name;
    private String domain;
    /**
     * Stored exactly as given; the format of the MAC and of the IP address is not checked here.
     */
    private String mac;
    private String ipAddress;
    private String serialNumber;
    private String fwVersion;
    /**
     * Reaching one point takes
     * getRrdTaskArray().getRrdTasks()[i].getTaskRrdDataArray().getRrdUnits()[j], and any step of
     * that chain can be null.
     */
    private RrdTaskArray rrdTaskArray;

    /**
     * The no-argument constructor and the setters allow the device to be filled field by field;
     * every field starts as null.
     */
    public MesEsrDeviceItem() {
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

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public RrdTaskArray getRrdTaskArray() {
        return rrdTaskArray;
    }

    public void setRrdTaskArray(RrdTaskArray rrdTaskArray) {
        this.rrdTaskArray = rrdTaskArray;
    }
}
