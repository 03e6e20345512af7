/*
 * Carries the auth-method statistics: the result code and detail of NbiResponse plus an
 * NbiRadiusStatisticArray payload set after construction.
 */
package org.cyberix.radius.nbi.commander.statistic;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiRadiusStatisticArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the successful authentications per auth method, one point per time step.
 */
public class NbiCodeAuthMethodsStatisticsResponse extends NbiResponse {
    /**
     * This stays null until setResponse is called, because no constructor sets it.
     */
    private NbiRadiusStatisticArray response;

    public NbiCodeAuthMethodsStatisticsResponse() {
    }

    /**
     * Only the code and detail are copied from the given response, so the caller must set the
     * payload separately, as RetrieveApSuccessAuthUsersStatsCmd does.
     */
    public NbiCodeAuthMethodsStatisticsResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeAuthMethodsStatisticsResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiRadiusStatisticArray getResponse() {
        return response;
    }

    public void setResponse(NbiRadiusStatisticArray response) {
        this.response = response;
    }
}
