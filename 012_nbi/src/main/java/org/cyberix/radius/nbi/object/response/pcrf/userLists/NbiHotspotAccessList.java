/*
 * Describes one hotspot access list by name, domain and list type, with its member ids wrapped in
 * an NbiStringList rather than held as a raw array.
 */
package org.cyberix.radius.nbi.object.response.pcrf.userLists;

import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiStringList;

/**
 * A hotspot access list: name, domain, list type and the ids it holds.
 */
public class NbiHotspotAccessList {
    private String name;
    private String domain;
    private String listType;
    /**
     * Null until setIdList is called; a present NbiStringList may itself hold a null array, so
     * readers check both levels.
     */
    private NbiStringList idList;

    public NbiHotspotAccessList() {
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

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public NbiStringList getIdList() {
        return idList;
    }

    public void setIdList(NbiStringList idList) {
        this.idList = idList;
    }
}
