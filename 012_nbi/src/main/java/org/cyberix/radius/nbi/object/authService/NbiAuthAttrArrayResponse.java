package org.cyberix.radius.nbi.object.authService;

import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the attributes of an attribute group of the auth service.
 */
public class NbiAuthAttrArrayResponse extends NbiResponse {
    private RadiusAttr[] attr;

    public NbiAuthAttrArrayResponse() {
    }

    public NbiAuthAttrArrayResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public RadiusAttr[] getAttr() {
        return attr;
    }

    public void setAttr(RadiusAttr[] attr) {
        this.attr = attr;
    }
}
