/*
 * Pairs the inherited result code and detail with an NbiRadiusStatisticArray; no constructor
 * accepts that wrapper, so it arrives only through setResponse.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with a time series (one array of values per time point).
 */
public class NbiCodeRadiusTimeStatisticResponce extends NbiResponse {
    private NbiRadiusStatisticArray response;

    public NbiCodeRadiusTimeStatisticResponce() {
    }

    /**
     * Copies code and detail from another response; the statistic wrapper stays null.
     */
    public NbiCodeRadiusTimeStatisticResponce(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeRadiusTimeStatisticResponce(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiRadiusStatisticArray getResponse() {
        return response;
    }

    public void setResponse(NbiRadiusStatisticArray response) {
        this.response = response;
    }
}
