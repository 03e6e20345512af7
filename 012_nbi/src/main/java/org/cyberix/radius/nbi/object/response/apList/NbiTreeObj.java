/*
 * Describes one object under an EMS tree node. Type, subType and id identify it, and domain, ip
 * and mac are extras set afterwards through setters.
 */
package org.cyberix.radius.nbi.object.response.apList;

/**
 * An object of the EMS tree: type, subtype, id, and domain, IP and MAC.
 */
public class NbiTreeObj {
    private String type;
    /**
     * Spelled subType here while NbiApDeviceItem uses subtype, so the getter names differ too.
     */
    private String subType;
    private int id;
    private String domain;
    private String ip;
    private String mac;

    public NbiTreeObj() {
    }

    /**
     * Sets only the three identifying fields; domain, ip and mac stay null until their setters
     * run.
     */
    public NbiTreeObj(String type, String subType, int id) {
        this.type = type;
        this.subType = subType;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
