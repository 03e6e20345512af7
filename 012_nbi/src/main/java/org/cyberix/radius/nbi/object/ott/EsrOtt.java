package org.cyberix.radius.nbi.object.ott;

/**
 * An ESR router of the EMS tree that serves OTT links: tree id, subtype and IP address.
 */
public class EsrOtt {
    private int id;
    private String subType;
    private String ip;

    public EsrOtt(int id, String subType, String ip) {
        this.id = id;
        this.subType = subType;
        this.ip = ip;
    }

    public int getId() {
        return id;
    }

    public String getSubType() {
        return subType;
    }

    public String getIp() {
        return ip;
    }
}
