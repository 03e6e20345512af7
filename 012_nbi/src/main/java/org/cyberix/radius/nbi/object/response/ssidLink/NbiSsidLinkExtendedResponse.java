/*
 * Returns one NbiSsidLinkExtended with the inherited result code and detail. The copying and
 * ErrorCode constructors leave link null; the link-taking constructor stores the link and leaves
 * code and detail to NbiResponse's no-argument constructor.
 */
package org.cyberix.radius.nbi.object.response.ssidLink;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with one extended link of an SSID.
 */
public class NbiSsidLinkExtendedResponse extends NbiResponse {
    private NbiSsidLinkExtended link;

    public NbiSsidLinkExtendedResponse() {
    }

    public NbiSsidLinkExtendedResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiSsidLinkExtendedResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiSsidLinkExtendedResponse(NbiSsidLinkExtended link) {
        this.link = link;
    }

    public NbiSsidLinkExtended getLink() {
        return link;
    }

    public void setLink(NbiSsidLinkExtended link) {
        this.link = link;
    }
}
