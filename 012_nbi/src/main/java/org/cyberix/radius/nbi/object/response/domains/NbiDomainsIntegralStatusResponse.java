/*
 * Response with one NbiDomainIntegralStatus per domain plus totalSize. Both are filled by setters,
 * while the constructors carry only code and detail.
 */
package org.cyberix.radius.nbi.object.response.domains;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the integral status of domains and the number of domains.
 */
public class NbiDomainsIntegralStatusResponse extends NbiResponse {
    private NbiDomainIntegralStatus[] domains;
    /**
     * Set independently of domains; nothing here ties it to domains.length, and it stays 0 on
     * error responses.
     */
    private int totalSize;

    public NbiDomainsIntegralStatusResponse() {
    }

    public NbiDomainsIntegralStatusResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiDomainsIntegralStatusResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiDomainIntegralStatus[] getDomains() {
        return domains;
    }

    public void setDomains(NbiDomainIntegralStatus[] domains) {
        this.domains = domains;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}
