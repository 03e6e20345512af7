/*
 * Holds the six text properties of one access point as a plain bean, with one getter and setter
 * pair for each property.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * An access point the EMS knows from its initialization request.
 */
public class NbiInitializationAp {
    /**
     * Every field is a String that is stored exactly as given and is never parsed or checked here.
     * All six fields stay null until their setter is called.
     */
    private String mac;
    private String ip;
    private String type;
    private String name;
    private String domain;
    private String status;

    public NbiInitializationAp() {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
