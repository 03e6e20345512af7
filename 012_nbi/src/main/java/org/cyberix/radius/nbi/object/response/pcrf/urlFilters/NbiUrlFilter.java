/*
 * Full view of a URL filter, holding an array of NbiTypedStringList, each tagging its strings with
 * a type, whereas NbiUrlFilterSimple carries only a size. All fields start null and are filled
 * through setters; accessType and each list type are free strings, not checked against any set of
 * values.
 */
package org.cyberix.radius.nbi.object.response.pcrf.urlFilters;

/**
 * A URL filter of the PCRF: name, domain, access type and its content lists by type.
 */
public class NbiUrlFilter {
    private String name;
    private String domain;
    private String accessType;
    private NbiTypedStringList[] list;

    public NbiUrlFilter() {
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

    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public NbiTypedStringList[] getList() {
        return list;
    }

    public void setList(NbiTypedStringList[] list) {
        this.list = list;
    }
}
