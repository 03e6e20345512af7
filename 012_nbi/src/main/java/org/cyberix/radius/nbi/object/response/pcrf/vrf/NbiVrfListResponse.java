/*
 * Returns VRF names as an NbiNameArray alongside the inherited result code and detail. The
 * non-default constructors take code and detail from an existing NbiResponse or from an ErrorCode
 * with detail and leave vrf null; the name array is only set through setVrf.
 */
package org.cyberix.radius.nbi.object.response.pcrf.vrf;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiNameArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the names of the VRFs.
 */
public class NbiVrfListResponse extends NbiResponse {
    private NbiNameArray vrf;

    public NbiVrfListResponse() {
    }

    public NbiVrfListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiVrfListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiNameArray getVrf() {
        return vrf;
    }

    public void setVrf(NbiNameArray vrf) {
        this.vrf = vrf;
    }
}
