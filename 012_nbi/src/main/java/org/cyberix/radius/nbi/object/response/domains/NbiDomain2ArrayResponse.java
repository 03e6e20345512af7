/*
 * Response with an NbiDomain2 array and an int hash alongside the result code.
 */
package org.cyberix.radius.nbi.object.response.domains;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with domains, their types, and the domain change counter.
 */
public class NbiDomain2ArrayResponse extends NbiResponse {
    private NbiDomain2[] domains;
    /**
     * Stays 0 on error responses and after the no-argument constructor, so a value of 0 alone does
     * not show that a read succeeded.
     */
    private int hash;

    public NbiDomain2ArrayResponse() {
    }

    public NbiDomain2ArrayResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiDomain2ArrayResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Sets both payload fields together; code and detail come from the no-argument constructor of
     * the parent.
     */
    public NbiDomain2ArrayResponse(NbiDomain2[] domains, int hash) {
        this.domains = domains;
        this.hash = hash;
    }

    public NbiDomain2[] getDomains() {
        return domains;
    }

    public void setDomains(NbiDomain2[] domains) {
        this.domains = domains;
    }

    public int getHash() {
        return hash;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }
}
