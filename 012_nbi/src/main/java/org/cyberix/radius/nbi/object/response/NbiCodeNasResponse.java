/*
 * Pairs the inherited result code and detail with NAS entries and a separate total, so a response
 * can carry fewer entries than matched.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with NAS entries and the total that matched.
 */
public class NbiCodeNasResponse extends NbiResponse {
    private NbiNas[] response;
    /**
     * Independent of the array length and held as an int; every constructor except the
     * two-argument one leaves it at 0.
     */
    private int totalCount;

    public NbiCodeNasResponse() {
    }

    public NbiCodeNasResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeNasResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiCodeNasResponse(NbiNas[] response, int totalCount) {
        this.response = response;
        this.totalCount = totalCount;
    }

    public NbiNas[] getResponse() {
        return response;
    }

    public void setResponse(NbiNas[] response) {
        this.response = response;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
