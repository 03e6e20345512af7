/*
 * Pairs the inherited result code and detail with a single NbiRadiusUserItem, the same item type
 * the paged user response holds in an array.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with one RADIUS user.
 */
public class NbiCodeRadiusUserItemSingleResponse extends NbiResponse {
    private NbiRadiusUserItem response;

    public NbiCodeRadiusUserItemSingleResponse() {
    }

    public NbiCodeRadiusUserItemSingleResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeRadiusUserItemSingleResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Sets only the user; code and detail come from the parent's no-argument constructor.
     */
    public NbiCodeRadiusUserItemSingleResponse(NbiRadiusUserItem response) {
        this.response = response;
    }

    public NbiRadiusUserItem getResponse() {
        return response;
    }

    public void setResponse(NbiRadiusUserItem response) {
        this.response = response;
    }
}
