/*
 * Pairs the inherited result code and detail with an NbiDomainArray, a wrapper whose item array
 * holds the NbiDomain entries.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with domains (names and descriptions).
 */
public class NbiCodeNameDescrResponse extends NbiResponse {
    private NbiDomainArray response;

    public NbiCodeNameDescrResponse() {
    }

    public NbiCodeNameDescrResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeNameDescrResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Stores the wrapper as given; code and detail come from the parent's no-argument constructor.
     */
    public NbiCodeNameDescrResponse(NbiDomainArray response) {
        this.response = response;
    }

    public NbiDomainArray getResponse() {
        return response;
    }

    public void setResponse(NbiDomainArray response) {
        this.response = response;
    }
}
