/*
 * Pairs the inherited result code and detail with an array of TechnicalProfileLink objects from
 * the profile package.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.profile.TechnicalProfileLink;

/**
 * Result code with initialization rule links.
 */
public class NbiCodeProfileLinkResponse extends NbiResponse {
    private TechnicalProfileLink[] response;

    public NbiCodeProfileLinkResponse() {
    }

    /**
     * Sets only the link array, stored by reference; code and detail come from the parent's
     * no-argument constructor.
     */
    public NbiCodeProfileLinkResponse(TechnicalProfileLink[] response) {
        this.response = response;
    }

    /**
     * Copies code and detail and leaves the link array null.
     */
    public NbiCodeProfileLinkResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeProfileLinkResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public TechnicalProfileLink[] getResponse() {
        return response;
    }

    public void setResponse(TechnicalProfileLink[] response) {
        this.response = response;
    }
}
