/*
 * Pairs the inherited result code and detail with an array of NbiProfile objects.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with initialization rules.
 */
public class NbiCodeProfileResponse extends NbiResponse {
    private NbiProfile[] response;

    public NbiCodeProfileResponse() {
    }

    /**
     * Keeps the given array by reference; code and detail come from the parent's no-argument
     * constructor rather than from arguments.
     */
    public NbiCodeProfileResponse(NbiProfile[] response) {
        this.response = response;
    }

    public NbiCodeProfileResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeProfileResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiProfile[] getResponse() {
        return response;
    }

    public void setResponse(NbiProfile[] response) {
        this.response = response;
    }
}
