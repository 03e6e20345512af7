/*
 * Pairs the inherited result code and detail with an NbiNameDomainArray; the portal list response
 * uses the same payload type.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with names in domains (SSIDs, users).
 */
public class NbiCodeNameDomainResponse extends NbiResponse {
    private NbiNameDomainArray response;

    public NbiCodeNameDomainResponse() {
    }

    public NbiCodeNameDomainResponse(NbiNameDomainArray response) {
        this.response = response;
    }

    /**
     * Copies only code and detail, leaving the payload null; this is the constructor that carries
     * over an existing response's status.
     */
    public NbiCodeNameDomainResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeNameDomainResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiNameDomainArray getResponse() {
        return response;
    }

    public void setResponse(NbiNameDomainArray response) {
        this.response = response;
    }
}
