/*
 * Domain record holding its name, type and descr as strings.
 */
package org.cyberix.radius.nbi.object.response.domains;

/**
 * A domain with its full name, type and description.
 */
public class NbiDomain2 {
    private String domain;
    private String type;
    private String descr;

    public NbiDomain2() {
    }

    /**
     * Parameters go domain, descr, type, which is not field order; swapping the last two still
     * compiles but stores the description as the type.
     */
    public NbiDomain2(String domain, String descr, String type) {
        this.domain = domain;
        this.type = type;
        this.descr = descr;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }
}
