/*
 * Pairs the inherited result code with a page of SSIDs and a total count. A success is built from
 * the payload. A failure is built from a code and detail, or from another NbiResponse.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with one page of SSIDs and the number of SSIDs the filter matched.
 */
public class NbiSsidArrayResponse extends NbiResponse {
    private NbiSsidArray ssids;
    /**
     * Counts every match, so it can exceed the length of the array in ssids; it stays 0 in error
     * responses.
     */
    private int total;

    public NbiSsidArrayResponse() {
    }

    public NbiSsidArrayResponse(NbiSsidArray ssids, int total) {
        this.ssids = ssids;
        this.total = total;
    }

    /**
     * Copies only code and detail from the given response; ssids stays null and total stays 0.
     */
    public NbiSsidArrayResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiSsidArrayResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiSsidArray getSsids() {
        return ssids;
    }

    public void setSsids(NbiSsidArray ssids) {
        this.ssids = ssids;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
