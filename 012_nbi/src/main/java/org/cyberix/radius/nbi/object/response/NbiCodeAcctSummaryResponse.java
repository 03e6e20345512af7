/*
 * Response carrying a page of accounting records, one NbiAcct used as a totals row and an overall
 * count, along with the inherited result code and detail.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with a page of accounting sessions, their totals and the number of all matching sessions.
 */
public class NbiCodeAcctSummaryResponse extends NbiResponse {
    private NbiAcct[] response;
    private NbiAcct summary;
    /**
     * Primitive int, so unlike the nullable total of NbiCodeAcctResponse, an unset count reads 0.
     */
    private int totalCount;

    public NbiCodeAcctSummaryResponse() {
    }

    /**
     * Copies only code and detail; records and summary stay null and totalCount stays 0.
     */
    public NbiCodeAcctSummaryResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeAcctSummaryResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * The page array and summary are stored by reference.
     */
    public NbiCodeAcctSummaryResponse(NbiAcct[] response, NbiAcct summary, int totalCount) {
        this.response = response;
        this.summary = summary;
        this.totalCount = totalCount;
    }

    public NbiAcct[] getResponse() {
        return response;
    }

    public void setResponse(NbiAcct[] response) {
        this.response = response;
    }

    public NbiAcct getSummary() {
        return summary;
    }

    public void setSummary(NbiAcct summary) {
        this.summary = summary;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
