package org.cyberix.radius.nbi.object.response;

/**
 * Result code with tariffs, the portals they are offered on, and the number of all tariffs that match.
 */
public class NbiCodeTariffWithPortalsResponse extends NbiResponse {
    private NbiSingleTariffWithPortals[] tariff;
    private long totalCount;

    public NbiCodeTariffWithPortalsResponse() {
    }

    public NbiCodeTariffWithPortalsResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiSingleTariffWithPortals[] getTariff() {
        return tariff;
    }

    public void setTariff(NbiSingleTariffWithPortals[] tariff) {
        this.tariff = tariff;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
