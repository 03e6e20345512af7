/*
 * Pairs the inherited result code and detail with an NbiNameArray; no constructor takes the array,
 * so setResponse must supply it.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with a list of names.
 */
public class NbiCodeNameResponse extends NbiResponse {
    private NbiNameArray response;

    public NbiCodeNameResponse() {
    }

    /**
     * Copies code and detail; the name list stays null.
     */
    public NbiCodeNameResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeNameResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiNameArray getResponse() {
        return response;
    }

    public void setResponse(NbiNameArray response) {
        this.response = response;
    }
}
