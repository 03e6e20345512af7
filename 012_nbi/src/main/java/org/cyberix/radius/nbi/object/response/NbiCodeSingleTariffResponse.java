/*
 * Pairs the inherited result code and detail with one NbiSingleTariff; no constructor takes the
 * tariff, so setTariff supplies it.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * Result code with one tariff.
 */
public class NbiCodeSingleTariffResponse extends NbiResponse {
    private NbiSingleTariff tariff;

    public NbiCodeSingleTariffResponse() {
    }

    public NbiCodeSingleTariffResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiSingleTariff getTariff() {
        return tariff;
    }

    public void setTariff(NbiSingleTariff tariff) {
        this.tariff = tariff;
    }
}
