/*
 * Adds to NbiResponse an array of history items and a nullable Integer totalCount. The copying
 * constructors set only code and detail, and the items constructor sets only the payload.
 */
package org.cyberix.radius.nbi.object.response.locationHistory;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with a page of the location history and, when asked, the total.
 */
public class NbiLocationHistoryResponse extends NbiResponse {
    private NbiLocationHistoryItem[] items;
    /**
     * totalCount is an Integer, so null marks a total that was not counted, distinct from 0;
     * unboxing it into an int while it is null throws NullPointerException.
     */
    private Integer totalCount;

    public NbiLocationHistoryResponse() {
    }

    public NbiLocationHistoryResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiLocationHistoryResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiLocationHistoryResponse(NbiLocationHistoryItem[] items, Integer totalCount) {
        this.items = items;
        this.totalCount = totalCount;
    }

    public NbiLocationHistoryItem[] getItems() {
        return items;
    }

    public void setItems(NbiLocationHistoryItem[] items) {
        this.items = items;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }
}
