/*
 * Extends the tariff bean with a BRAS attribute array.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * A tariff with its BRAS attributes.
 */
public class NbiSingleTariffWithBrasAttrs extends NbiSingleTariff {
    private NbiAttrArray bras;

    public NbiSingleTariffWithBrasAttrs() {
    }

    public NbiAttrArray getBras() {
        return bras;
    }

    public void setBras(NbiAttrArray bras) {
        this.bras = bras;
    }
}
