/*
 * Pairs the inherited result code and detail with one NbiSingleTariffWithBrasAttrs, the element
 * type that the tariff-with-BRAS list responses hold in arrays.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * Result code with one tariff and its BRAS attributes.
 */
public class NbiCodeSingleTariffWithBrasResponse extends NbiResponse {
    private NbiSingleTariffWithBrasAttrs tariff;

    public NbiCodeSingleTariffWithBrasResponse() {
    }

    /**
     * Copies code and detail; the tariff stays null.
     */
    public NbiCodeSingleTariffWithBrasResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiSingleTariffWithBrasAttrs getTariff() {
        return tariff;
    }

    public void setTariff(NbiSingleTariffWithBrasAttrs tariff) {
        this.tariff = tariff;
    }
}
