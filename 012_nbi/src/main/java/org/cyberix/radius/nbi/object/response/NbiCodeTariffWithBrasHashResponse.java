package org.cyberix.radius.nbi.object.response;

/**
 * A page of all tariffs with their BRAS attributes, and the change counter of the tariff table.
 */
public class NbiCodeTariffWithBrasHashResponse extends NbiResponse {
    private NbiSingleTariffWithBrasAttrs[] tariff;
    private Integer hash;

    public NbiCodeTariffWithBrasHashResponse() {
    }

    public NbiCodeTariffWithBrasHashResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiSingleTariffWithBrasAttrs[] getTariff() {
        return tariff;
    }

    public void setTariff(NbiSingleTariffWithBrasAttrs[] tariff) {
        this.tariff = tariff;
    }

    public Integer getHash() {
        return hash;
    }

    public void setHash(Integer hash) {
        this.hash = hash;
    }
}
