/*
 * Returns per-account NbiAccountStatistics inside an NbiResponse result. The error constructors
 * copy the code and detail and leave users null. The array constructor stores the users as given,
 * so their order is the order the caller produced, and leaves the code and detail to the
 * no-argument NbiResponse constructor.
 */
package org.cyberix.radius.nbi.object.response.topactiveusers;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.statistic.NbiAccountStatistics;

/**
 * Result code with the most active users of a period.
 */
public class NbiTopActiveUsersResponse extends NbiResponse {
    private NbiAccountStatistics[] users;

    public NbiTopActiveUsersResponse() {
    }

    public NbiTopActiveUsersResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiTopActiveUsersResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiTopActiveUsersResponse(NbiAccountStatistics[] users) {
        this.users = users;
    }

    public NbiAccountStatistics[] getUsers() {
        return users;
    }

    public void setUsers(NbiAccountStatistics[] users) {
        this.users = users;
    }
}
