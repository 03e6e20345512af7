package org.cyberix.radius.nbi.object.response;

/**
 * Result code with tariffs and, for a paged list, the number of all tariffs that match.
 */
public class NbiCodeTariffResponse extends NbiResponse {
    private NbiSingleTariff[] tariff;
    private long totalCount;

    public NbiCodeTariffResponse() {
    }

    public NbiCodeTariffResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiSingleTariff[] getTariff() {
        return tariff;
    }

    public void setTariff(NbiSingleTariff[] tariff) {
        this.tariff = tariff;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
