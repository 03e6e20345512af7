/*
 * Pairs the inherited result code and detail with an NbiParameterArray, the same wrapper NbiDomain
 * uses for its parameters.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with a list of named values.
 */
public class NbiCodeParameterListResponse extends NbiResponse {
    private NbiParameterArray response;

    public NbiCodeParameterListResponse() {
    }

    /**
     * No constructor takes the wrapper, so after this copy of code and detail, setResponse has to
     * fill it.
     */
    public NbiCodeParameterListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeParameterListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiParameterArray getResponse() {
        return response;
    }

    public void setResponse(NbiParameterArray response) {
        this.response = response;
    }
}
