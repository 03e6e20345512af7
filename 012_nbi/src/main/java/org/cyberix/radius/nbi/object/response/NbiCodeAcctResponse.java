/*
 * Response carrying an array of accounting records and an optional total, along with the inherited
 * result code and detail.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with accounting sessions; total is the number of all matches when the list was cut.
 */
public class NbiCodeAcctResponse extends NbiResponse {
    private NbiAcct[] response;
    /**
     * Boxed Integer, so a total left unset stays null instead of 0.
     */
    private Integer total;

    public NbiCodeAcctResponse() {
    }

    /**
     * Copies only code and detail; records and total stay null.
     */
    public NbiCodeAcctResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeAcctResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Stores the array reference as given.
     */
    public NbiCodeAcctResponse(NbiAcct[] response, Integer total) {
        this.response = response;
        this.total = total;
    }

    public NbiAcct[] getResponse() {
        return response;
    }

    public void setResponse(NbiAcct[] response) {
        this.response = response;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }
}
