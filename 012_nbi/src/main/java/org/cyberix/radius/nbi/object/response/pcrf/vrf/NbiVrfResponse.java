/*
 * Returns one VRF by name with its parameters in an NbiParameterArray, plus the inherited result
 * code and detail. Constructors only carry code and detail; vrf and params stay null until their
 * setters run, so a failure result built from an ErrorCode has neither.
 */
package org.cyberix.radius.nbi.object.response.pcrf.vrf;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with a VRF of the PCRF and its parameters.
 */
public class NbiVrfResponse extends NbiResponse {
    private String vrf;
    private NbiParameterArray params;

    public NbiVrfResponse() {
    }

    public NbiVrfResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiVrfResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public String getVrf() {
        return vrf;
    }

    public void setVrf(String vrf) {
        this.vrf = vrf;
    }

    public NbiParameterArray getParams() {
        return params;
    }

    public void setParams(NbiParameterArray params) {
        this.params = params;
    }
}
