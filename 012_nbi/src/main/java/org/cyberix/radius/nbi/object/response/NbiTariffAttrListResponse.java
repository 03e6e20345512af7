/*
 * Extends NbiResponse with an NbiTariffAttr array, which is filled only through setAttr.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * Result code with the tariff attributes the service knows.
 */
public class NbiTariffAttrListResponse extends NbiResponse {
    private NbiTariffAttr[] attr;

    public NbiTariffAttrListResponse() {
    }

    /**
     * Takes code and detail from another response and leaves attr null.
     */
    public NbiTariffAttrListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiTariffAttr[] getAttr() {
        return attr;
    }

    public void setAttr(NbiTariffAttr[] attr) {
        this.attr = attr;
    }
}
