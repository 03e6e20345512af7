package org.cyberix.radius.nbi.object.response.ssidLink;

import java.util.List;
import org.cyberix.radius.nbi.object.response.NbiParameter;

/**
 * A link of an SSID to a NAS with the SSID parameters the link overrides.
 */
public class NbiSsidLinkExtended extends NbiSsidLink {
    private List<NbiParameter> extendedParams;

    public NbiSsidLinkExtended() {
    }

    public NbiSsidLinkExtended(int id, String ssidName, String ssidDomain, String nasIp) {
        super(id, ssidName, ssidDomain, nasIp);
    }

    public List<NbiParameter> getExtendedParams() {
        return extendedParams;
    }

    public void setExtendedParams(List<NbiParameter> extendedParams) {
        this.extendedParams = extendedParams;
    }
}
