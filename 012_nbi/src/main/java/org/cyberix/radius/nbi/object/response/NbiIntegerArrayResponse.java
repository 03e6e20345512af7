/*
 * Carries a result code and detail together with an array of Integer ids.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with a list of integers (ids of EMS tree objects).
 */
public class NbiIntegerArrayResponse extends NbiResponse {
    private Integer[] response;

    public NbiIntegerArrayResponse() {
    }

    /**
     * Copies the code and detail of another response and leaves the id array null, so an error
     * passes through in this type.
     */
    public NbiIntegerArrayResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiIntegerArrayResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public Integer[] getResponse() {
        return response;
    }

    public void setResponse(Integer[] response) {
        this.response = response;
    }
}
