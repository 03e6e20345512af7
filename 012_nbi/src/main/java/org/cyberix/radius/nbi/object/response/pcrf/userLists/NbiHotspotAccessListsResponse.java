/*
 * Returns hotspot access lists with the inherited result code and detail. The two non-default
 * constructors copy code and detail from an existing NbiResponse or take an ErrorCode with detail.
 * None of the constructors fills lists or total; both come only from the setters.
 */
package org.cyberix.radius.nbi.object.response.pcrf.userLists;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with hotspot access lists and their total count.
 */
public class NbiHotspotAccessListsResponse extends NbiResponse {
    private NbiHotspotAccessListArray lists;
    /**
     * Set by the caller, not counted from lists, so it may exceed the number of lists returned.
     */
    private long total;

    public NbiHotspotAccessListsResponse() {
    }

    public NbiHotspotAccessListsResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiHotspotAccessListsResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiHotspotAccessListArray getLists() {
        return lists;
    }

    public void setLists(NbiHotspotAccessListArray lists) {
        this.lists = lists;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
