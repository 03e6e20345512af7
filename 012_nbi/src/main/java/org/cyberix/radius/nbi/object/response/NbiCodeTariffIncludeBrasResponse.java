/*
 * Pairs the inherited result code and detail with an array of NbiSingleTariffWithBrasAttrs, set
 * only through setTariff.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * Result code with tariffs and their BRAS attributes.
 */
public class NbiCodeTariffIncludeBrasResponse extends NbiResponse {
    private NbiSingleTariffWithBrasAttrs[] tariff;

    public NbiCodeTariffIncludeBrasResponse() {
    }

    /**
     * Copies code and detail; the tariff array stays null.
     */
    public NbiCodeTariffIncludeBrasResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiSingleTariffWithBrasAttrs[] getTariff() {
        return tariff;
    }

    public void setTariff(NbiSingleTariffWithBrasAttrs[] tariff) {
        this.tariff = tariff;
    }
}
