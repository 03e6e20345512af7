/*
 * Response with the time zones of domains packed into an NbiParameterArray, one name-value pair
 * per domain.
 */
package org.cyberix.radius.nbi.object.response.domains;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the time zone of each domain (name = domain, value = zone id).
 */
public class NbiDomainsTimezoneResponse extends NbiResponse {
    /**
     * Null after the error constructors and until a payload is set.
     */
    private NbiParameterArray response;

    public NbiDomainsTimezoneResponse() {
    }

    public NbiDomainsTimezoneResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiDomainsTimezoneResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Stores only the array; code and detail come from the no-argument constructor of the parent.
     */
    public NbiDomainsTimezoneResponse(NbiParameterArray response) {
        this.response = response;
    }

    public NbiParameterArray getResponse() {
        return response;
    }

    public void setResponse(NbiParameterArray response) {
        this.response = response;
    }
}
