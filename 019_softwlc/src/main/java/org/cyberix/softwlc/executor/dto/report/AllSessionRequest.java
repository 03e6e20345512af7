/*
 * Holds the filter for an all-sessions query: a domain, an SSID type code, and start and end time
 * strings, all fixed at construction.
 */
package org.cyberix.softwlc.executor.dto.report;

public class AllSessionRequest {

    private final String domain;

    private final int ssidType;

    private final String startTime;

    private final String endTime;

    public AllSessionRequest(String domain, int ssidType,
                             String startTime, String endTime) {
        this.domain = domain;
        this.ssidType = ssidType;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getDomain() {
        return domain;
    }

    public int getSsidType() {
        return ssidType;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * Returns a new request that keeps domain and ssidType but takes the given time bounds,
     * leaving this one unchanged.
     */
    public AllSessionRequest copy(String startTime, String endTime) {
        return new AllSessionRequest(domain, ssidType, startTime, endTime);
    }
}
