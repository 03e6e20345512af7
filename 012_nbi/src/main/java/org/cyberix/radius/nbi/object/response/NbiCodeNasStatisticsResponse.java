/*
 * Pairs the inherited result code and detail with an array of NasStatistics objects, set either at
 * construction or through setResponse.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.statistics.NasStatistics;

/**
 * Result code with the accounting totals of each NAS.
 */
public class NbiCodeNasStatisticsResponse extends NbiResponse {
    private NasStatistics[] response;

    public NbiCodeNasStatisticsResponse() {
    }

    public NbiCodeNasStatisticsResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeNasStatisticsResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Keeps the caller's array without copying it; code and detail are left to the parent's
     * no-argument constructor.
     */
    public NbiCodeNasStatisticsResponse(NasStatistics[] response) {
        this.response = response;
    }

    public NasStatistics[] getResponse() {
        return response;
    }

    public void setResponse(NasStatistics[] response) {
        this.response = response;
    }
}
