/*
 * Pairs the inherited result code and detail with an array of NbiRadiusUserGItem objects.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with the generated RADIUS users.
 */
public class NbiCodeRadiusUserGItemResponse extends NbiResponse {
    private NbiRadiusUserGItem[] response;

    public NbiCodeRadiusUserGItemResponse() {
    }

    /**
     * Copies only code and detail, so getResponse returns null on a response built this way.
     */
    public NbiCodeRadiusUserGItemResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeRadiusUserGItemResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Stores the array as passed, without copying it; code and detail come from the parent's
     * no-argument constructor.
     */
    public NbiCodeRadiusUserGItemResponse(NbiRadiusUserGItem[] response) {
        this.response = response;
    }

    public NbiRadiusUserGItem[] getResponse() {
        return response;
    }

    public void setResponse(NbiRadiusUserGItem[] response) {
        this.response = response;
    }
}
