/*
 * Adds a profile name, a domain and an NbiParameterArray of attributes to the code and detail from
 * NbiResponse. The copying constructors fill only code and detail, so name, domain and params stay
 * null until set; callers filling a found profile have to set all three, because nothing here
 * derives one from another.
 */
package org.cyberix.radius.nbi.object.response.pcrf.service;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the attributes of a PCRF service profile (table service).
 */
public class NbiServiceProfileResponse extends NbiResponse {
    private String name;
    private String domain;
    private NbiParameterArray params;

    public NbiServiceProfileResponse() {
    }

    public NbiServiceProfileResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiServiceProfileResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public NbiParameterArray getParams() {
        return params;
    }

    public void setParams(NbiParameterArray params) {
        this.params = params;
    }
}
