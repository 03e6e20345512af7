package org.cyberix.radius.nbi.object.authService;

import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with a page of the users of the auth service and the number of all users that match.
 */
public class NbiAuthUserArrayResponse extends NbiResponse {
    private AuthUser[] users;
    private int totalCount;

    public NbiAuthUserArrayResponse() {
    }

    public NbiAuthUserArrayResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public AuthUser[] getUsers() {
        return users;
    }

    public void setUsers(AuthUser[] users) {
        this.users = users;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
