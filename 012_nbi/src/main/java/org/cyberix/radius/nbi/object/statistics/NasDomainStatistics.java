package org.cyberix.radius.nbi.object.statistics;

/**
 * A node of the EMS tree (its id) with the domain it belongs to.
 */
public class NasDomainStatistics {
    private int emsTreeId;
    private String domain;

    public NasDomainStatistics(int emsTreeId) {
        this.emsTreeId = emsTreeId;
    }

    public int getEmsTreeId() {
        return emsTreeId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
