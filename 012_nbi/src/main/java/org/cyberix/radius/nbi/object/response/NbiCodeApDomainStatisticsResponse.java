/*
 * Response wrapping one NbiApDomainStatistics tree root along with the inherited result code and
 * detail.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with the accounting totals of an access point domain.
 */
public class NbiCodeApDomainStatisticsResponse extends NbiResponse {
    private NbiApDomainStatistics response;

    public NbiCodeApDomainStatisticsResponse() {
    }

    /**
     * Copies only code and detail; the statistics stay null.
     */
    public NbiCodeApDomainStatisticsResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeApDomainStatisticsResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Sets only the statistics, leaving code and detail as the no-argument superclass constructor
     * leaves them.
     */
    public NbiCodeApDomainStatisticsResponse(NbiApDomainStatistics response) {
        this.response = response;
    }

    public NbiApDomainStatistics getResponse() {
        return response;
    }

    public void setResponse(NbiApDomainStatistics response) {
        this.response = response;
    }
}
