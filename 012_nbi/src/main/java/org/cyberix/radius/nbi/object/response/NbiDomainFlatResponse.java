/*
 * Pairs the inherited result code and detail with an array of NbiDomainFlat rows exposed as
 * domains.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with one level of the domain tree.
 */
public class NbiDomainFlatResponse extends NbiResponse {
    private NbiDomainFlat[] domains;

    public NbiDomainFlatResponse() {
    }

    /**
     * Copies code and detail and leaves domains null.
     */
    public NbiDomainFlatResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiDomainFlatResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Keeps the array as given; code and detail come from the parent's no-argument constructor.
     */
    public NbiDomainFlatResponse(NbiDomainFlat[] domains) {
        this.domains = domains;
    }

    public NbiDomainFlat[] getDomains() {
        return domains;
    }

    public void setDomains(NbiDomainFlat[] domains) {
        this.domains = domains;
    }
}
