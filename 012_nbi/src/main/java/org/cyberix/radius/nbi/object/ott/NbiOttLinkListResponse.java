/*
 * Pairs a result code and detail with an array of OTT links and a separate total count.
 */
package org.cyberix.radius.nbi.object.ott;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with a page of OTT links and the total found.
 */
public class NbiOttLinkListResponse extends NbiResponse {
    /**
     * Set apart from the array, so it can differ from ottLink.length, for example 40 links found
     * with 20 in this page; it is 0 until it is set.
     */
    private int total;
    private OttLink[] ottLink;

    public NbiOttLinkListResponse() {
    }

    public NbiOttLinkListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiOttLinkListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public OttLink[] getOttLink() {
        return ottLink;
    }

    public void setOttLink(OttLink[] ottLink) {
        this.ottLink = ottLink;
    }
}
