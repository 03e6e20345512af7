/*
 * Returns a list of NbiSsidLink entries with the inherited result code and detail. The list
 * constructor keeps the caller's list by reference and leaves code and detail to NbiResponse's
 * no-argument constructor; the other constructors leave links null, which differs from an empty
 * list.
 */
package org.cyberix.radius.nbi.object.response.ssidLink;

import java.util.List;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with links of an SSID to NASes.
 */
public class NbiSsidLinkListResponse extends NbiResponse {
    private List<NbiSsidLink> links;

    public NbiSsidLinkListResponse() {
    }

    public NbiSsidLinkListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiSsidLinkListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiSsidLinkListResponse(List<NbiSsidLink> links) {
        this.links = links;
    }

    public List<NbiSsidLink> getLinks() {
        return links;
    }

    public void setLinks(List<NbiSsidLink> links) {
        this.links = links;
    }
}
