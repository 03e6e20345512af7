/*
 * Pairs the inherited result code and detail with one NbiRadiusUserWithMacs object, exposed as
 * user rather than as response.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with a RADIUS user and its MAC bindings.
 */
public class NbiCodeRadiusUserWithMacsResponse extends NbiResponse {
    private NbiRadiusUserWithMacs user;

    public NbiCodeRadiusUserWithMacsResponse() {
    }

    /**
     * Copies code and detail, leaving user null.
     */
    public NbiCodeRadiusUserWithMacsResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeRadiusUserWithMacsResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Sets only the user; code and detail come from the parent's no-argument constructor.
     */
    public NbiCodeRadiusUserWithMacsResponse(NbiRadiusUserWithMacs user) {
        this.user = user;
    }

    public NbiRadiusUserWithMacs getUser() {
        return user;
    }

    public void setUser(NbiRadiusUserWithMacs user) {
        this.user = user;
    }
}
