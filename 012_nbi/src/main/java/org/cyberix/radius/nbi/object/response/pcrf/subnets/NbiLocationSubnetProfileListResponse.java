/*
 * Holds the result of listing subnet profiles: the result code and detail inherited from
 * NbiResponse, the profile array and a total count. Failure paths build it from an existing
 * NbiResponse or from an ErrorCode with detail, which leaves profiles null. The array-taking
 * constructor stores the profiles and leaves code and detail to NbiResponse's no-argument
 * constructor; totalAmount is filled afterwards by setTotalAmount.
 */
package org.cyberix.radius.nbi.object.response.pcrf.subnets;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with subnet profiles and the total found.
 */
public class NbiLocationSubnetProfileListResponse extends NbiResponse {
    private NbiLocationSubnetProfile[] profiles;
    /**
     * Kept apart from profiles.length and never derived from it; it stays 0 until setTotalAmount
     * is called.
     */
    private long totalAmount;

    public NbiLocationSubnetProfileListResponse() {
    }

    public NbiLocationSubnetProfileListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiLocationSubnetProfileListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiLocationSubnetProfileListResponse(NbiLocationSubnetProfile[] profiles) {
        this.profiles = profiles;
    }

    public NbiLocationSubnetProfile[] getProfiles() {
        return profiles;
    }

    public void setProfiles(NbiLocationSubnetProfile[] profiles) {
        this.profiles = profiles;
    }

    public long getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(long totalAmount) {
        this.totalAmount = totalAmount;
    }
}
