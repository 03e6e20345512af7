/*
 * Pairs the inherited result code and detail with an array of NbiSingleTariffExtended objects,
 * supplied only through setTariff because no constructor takes it.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * Result code with tariffs, their BRAS attributes and portals.
 */
public class NbiCodeTariffExtendedResponse extends NbiResponse {
    private NbiSingleTariffExtended[] tariff;

    public NbiCodeTariffExtendedResponse() {
    }

    /**
     * Copies code and detail; the array stays null.
     */
    public NbiCodeTariffExtendedResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiSingleTariffExtended[] getTariff() {
        return tariff;
    }

    public void setTariff(NbiSingleTariffExtended[] tariff) {
        this.tariff = tariff;
    }
}
