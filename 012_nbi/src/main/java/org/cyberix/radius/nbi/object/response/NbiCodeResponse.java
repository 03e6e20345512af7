/*
 * Pairs the inherited result code and detail with one String value.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with a single value (an id, a hash, a status...).
 */
public class NbiCodeResponse extends NbiResponse {
    private String response;

    public NbiCodeResponse() {
    }

    /**
     * Sets only the value; code and detail come from the parent's no-argument constructor.
     */
    public NbiCodeResponse(String response) {
        this.response = response;
    }

    /**
     * Copies code and detail and leaves the value null.
     */
    public NbiCodeResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
