/*
 * Extends the tariff bean with both a BRAS attribute array and a list of portal strings.
 */
package org.cyberix.radius.nbi.object.response;

import java.util.List;

/**
 * A tariff with its BRAS attributes and portals.
 */
public class NbiSingleTariffExtended extends NbiSingleTariff {
    private NbiAttrArray bras;
    /**
     * Kept by reference, so a later change to the given list shows through the getter.
     */
    private List<String> portals;

    public NbiSingleTariffExtended() {
    }

    public NbiAttrArray getBras() {
        return bras;
    }

    public void setBras(NbiAttrArray bras) {
        this.bras = bras;
    }

    public List<String> getPortals() {
        return portals;
    }

    public void setPortals(List<String> portals) {
        this.portals = portals;
    }
}
