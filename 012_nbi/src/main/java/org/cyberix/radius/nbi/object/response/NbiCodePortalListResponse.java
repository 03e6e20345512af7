/*
 * Pairs the inherited result code and detail with an NbiNameDomainArray of portals, the payload
 * type NbiCodeNameDomainResponse also uses.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with portals: name and domain of each.
 */
public class NbiCodePortalListResponse extends NbiResponse {
    private NbiNameDomainArray response;

    public NbiCodePortalListResponse() {
    }

    /**
     * Copies only code and detail; since no constructor takes the wrapper, the portal list is
     * supplied through setResponse.
     */
    public NbiCodePortalListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodePortalListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiNameDomainArray getResponse() {
        return response;
    }

    public void setResponse(NbiNameDomainArray response) {
        this.response = response;
    }
}
