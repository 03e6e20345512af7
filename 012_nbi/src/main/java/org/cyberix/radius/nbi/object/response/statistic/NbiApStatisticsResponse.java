/*
 * Wraps an array of NbiApStatistics in an NbiResponse result. The error constructors copy only the
 * code and detail and leave the array null. The array constructor stores the data and leaves the
 * code and detail to the no-argument NbiResponse constructor.
 */
package org.cyberix.radius.nbi.object.response.statistic;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the accounting totals of each access point.
 */
public class NbiApStatisticsResponse extends NbiResponse {
    private NbiApStatistics[] response;

    public NbiApStatisticsResponse() {
    }

    public NbiApStatisticsResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiApStatisticsResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiApStatisticsResponse(NbiApStatistics[] response) {
        this.response = response;
    }

    public NbiApStatistics[] getResponse() {
        return response;
    }

    public void setResponse(NbiApStatistics[] response) {
        this.response = response;
    }
}
