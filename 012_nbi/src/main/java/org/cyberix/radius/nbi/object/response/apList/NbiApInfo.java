/*
 * Identifies an access point by EMS object id, name and domain, each set through its setter;
 * NbiGeoAp embeds it as apInfo.
 */
package org.cyberix.radius.nbi.object.response.apList;

/**
 * An access point of the EMS tree: object id, name and domain.
 */
public class NbiApInfo {
    /**
     * A primitive int, so an unset id reads as 0 rather than null.
     */
    private int emsObjectId;
    private String name;
    private String domain;

    public NbiApInfo() {
    }

    public int getEmsObjectId() {
        return emsObjectId;
    }

    public void setEmsObjectId(int emsObjectId) {
        this.emsObjectId = emsObjectId;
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
}
