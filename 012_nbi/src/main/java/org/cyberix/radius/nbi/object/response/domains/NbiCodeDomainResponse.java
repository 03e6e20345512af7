/*
 * Response carrying a single NbiDomain next to the result code.
 */
package org.cyberix.radius.nbi.object.response.domains;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiDomain;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with one domain.
 */
public class NbiCodeDomainResponse extends NbiResponse {
    /**
     * Despite the name, this field holds the domain payload: getResponse returns an NbiDomain, not
     * an NbiResponse.
     */
    private NbiDomain response;

    public NbiCodeDomainResponse() {
    }

    public NbiCodeDomainResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeDomainResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Sets only the domain; code and detail come from the no-argument constructor of the parent.
     */
    public NbiCodeDomainResponse(NbiDomain response) {
        this.response = response;
    }

    public NbiDomain getResponse() {
        return response;
    }

    public void setResponse(NbiDomain response) {
        this.response = response;
    }
}
