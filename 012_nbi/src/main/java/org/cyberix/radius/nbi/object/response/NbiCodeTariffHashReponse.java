package org.cyberix.radius.nbi.object.response;

/**
 * Tariffs with the change counter of the tariff table; no tariffs when the caller's counter is current.
 */
public class NbiCodeTariffHashReponse extends NbiCodeTariffResponse {
    private Integer hash;

    public NbiCodeTariffHashReponse() {
    }

    public NbiCodeTariffHashReponse(NbiResponse response) {
        super(response);
    }

    public Integer getHash() {
        return hash;
    }

    public void setHash(Integer hash) {
        this.hash = hash;
    }
}
