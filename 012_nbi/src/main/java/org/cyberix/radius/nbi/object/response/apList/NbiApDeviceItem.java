/*
 * Plain holder for one access point device. Its only constructor takes no arguments, so every
 * field starts null and is filled by its setter; it is the element type of NbiApDeviceResponse.
 */
package org.cyberix.radius.nbi.object.response.apList;

/**
 * An access point device of a domain: name, IP, type, subtype and domain.
 */
public class NbiApDeviceItem {
    /**
     * All five fields are free strings; nothing here checks the format of ip or domain.
     */
    private String name;
    private String ip;
    private String type;
    private String subtype;
    private String domain;

    public NbiApDeviceItem() {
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

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
