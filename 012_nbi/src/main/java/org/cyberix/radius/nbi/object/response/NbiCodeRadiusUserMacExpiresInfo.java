/*
 * Pairs the inherited result code and detail with an array of NbiRadiusUserMacExpiresInfo objects
 * held in the field macs.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with MAC bindings of RADIUS users (detail: the total found).
 */
public class NbiCodeRadiusUserMacExpiresInfo extends NbiResponse {
    private NbiRadiusUserMacExpiresInfo[] macs;

    public NbiCodeRadiusUserMacExpiresInfo() {
    }

    /**
     * Unlike its sibling response types, this class has no constructor that copies another
     * NbiResponse, so a status must be passed as code and detail directly.
     */
    public NbiCodeRadiusUserMacExpiresInfo(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiCodeRadiusUserMacExpiresInfo(NbiRadiusUserMacExpiresInfo[] macs) {
        this.macs = macs;
    }

    public NbiRadiusUserMacExpiresInfo[] getMacs() {
        return macs;
    }

    public void setMacs(NbiRadiusUserMacExpiresInfo[] macs) {
        this.macs = macs;
    }
}
