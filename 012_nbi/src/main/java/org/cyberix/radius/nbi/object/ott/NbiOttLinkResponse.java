/*
 * Response carrying an OttLink along with the result code and detail inherited from NbiResponse.
 * The copy constructor takes only code and detail from another response and leaves ottLink null
 * for the caller to set.
 */
package org.cyberix.radius.nbi.object.ott;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with an OTT link.
 */
public class NbiOttLinkResponse extends NbiResponse {
    private OttLink ottLink;

    public NbiOttLinkResponse() {
    }

    public NbiOttLinkResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiOttLinkResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public OttLink getOttLink() {
        return ottLink;
    }

    public void setOttLink(OttLink ottLink) {
        this.ottLink = ottLink;
    }
}
