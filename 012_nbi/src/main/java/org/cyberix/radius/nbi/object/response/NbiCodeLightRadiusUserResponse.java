/*
 * Pairs the inherited result code and detail with an array of NbiLightUser objects, filled either
 * through the array constructor or through setResponse.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.NbiLightUser;

/**
 * Result code with the last created RADIUS users.
 */
public class NbiCodeLightRadiusUserResponse extends NbiResponse {
    private NbiLightUser[] response;

    public NbiCodeLightRadiusUserResponse() {
    }

    /**
     * Copies code and detail from another response and leaves the user array null, which readers
     * of getResponse must handle.
     */
    public NbiCodeLightRadiusUserResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeLightRadiusUserResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiCodeLightRadiusUserResponse(NbiLightUser[] response) {
        this.response = response;
    }

    public NbiLightUser[] getResponse() {
        return response;
    }

    public void setResponse(NbiLightUser[] response) {
        this.response = response;
    }
}
