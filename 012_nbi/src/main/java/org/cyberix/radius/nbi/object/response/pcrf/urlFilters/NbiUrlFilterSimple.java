/*
 * Summary row of a URL filter for listings: it keeps only listSize instead of the content lists
 * that NbiUrlFilter holds.
 */
package org.cyberix.radius.nbi.object.response.pcrf.urlFilters;

/**
 * A URL filter in a list: name, domain, type and the size of its content.
 */
public class NbiUrlFilterSimple {
    private String name;
    private String domain;
    private String type;
    /**
     * A count set by the caller, not computed here; it stays 0 until setListSize is called, so 0
     * can mean either empty or not filled.
     */
    private long listSize;

    public NbiUrlFilterSimple() {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getListSize() {
        return listSize;
    }

    public void setListSize(long listSize) {
        this.listSize = listSize;
    }
}
