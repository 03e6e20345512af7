/*
 * Wraps an NbiHotspotAccessList array as one value, so NbiHotspotAccessListsResponse can nest it;
 * the array is kept by reference and is null after the no-argument constructor.
 */
package org.cyberix.radius.nbi.object.response.pcrf.userLists;

/**
 * An array of hotspot access lists.
 */
public class NbiHotspotAccessListArray {
    private NbiHotspotAccessList[] list;

    public NbiHotspotAccessListArray() {
    }

    public NbiHotspotAccessListArray(NbiHotspotAccessList[] list) {
        this.list = list;
    }

    public NbiHotspotAccessList[] getList() {
        return list;
    }

    public void setList(NbiHotspotAccessList[] list) {
        this.list = list;
    }
}
