/*
 * Pairs the inherited result code and detail with one page of NbiRadiusUserItem objects and a long
 * count of all matches.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with a page of RADIUS users and the number of all that match.
 */
public class NbiCodeRadiusUserItemResponse extends NbiResponse {
    private NbiRadiusUserItem[] response;
    /**
     * Counts every match, not just this page: a page of 20 users may report 135. Only the
     * two-argument constructor or setTotalCount sets it; otherwise it is 0.
     */
    private long totalCount;

    public NbiCodeRadiusUserItemResponse() {
    }

    public NbiCodeRadiusUserItemResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeRadiusUserItemResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiCodeRadiusUserItemResponse(NbiRadiusUserItem[] response, long totalCount) {
        this.response = response;
        this.totalCount = totalCount;
    }

    public NbiRadiusUserItem[] getResponse() {
        return response;
    }

    public void setResponse(NbiRadiusUserItem[] response) {
        this.response = response;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
