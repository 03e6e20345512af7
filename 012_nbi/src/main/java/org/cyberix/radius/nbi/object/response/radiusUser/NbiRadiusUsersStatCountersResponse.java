/*
 * Returns two user counts with the inherited result code and detail. The copying constructors
 * serve failures and leave both counts 0; the two-count constructor sets the counts and leaves
 * code and detail to NbiResponse's no-argument constructor.
 */
package org.cyberix.radius.nbi.object.response.radiusUser;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the number of RADIUS users and of those created today.
 */
public class NbiRadiusUsersStatCountersResponse extends NbiResponse {
    private long totalCount;
    private long todayCount;

    public NbiRadiusUsersStatCountersResponse() {
    }

    public NbiRadiusUsersStatCountersResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiRadiusUsersStatCountersResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Counts are stored as given with no check between them, so (15, 1200) is accepted just as
     * (1200, 15).
     */
    public NbiRadiusUsersStatCountersResponse(long totalCount, long todayCount) {
        this.totalCount = totalCount;
        this.todayCount = todayCount;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public long getTodayCount() {
        return todayCount;
    }

    public void setTodayCount(long todayCount) {
        this.todayCount = todayCount;
    }
}
