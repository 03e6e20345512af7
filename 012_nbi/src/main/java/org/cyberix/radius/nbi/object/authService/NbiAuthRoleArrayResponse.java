package org.cyberix.radius.nbi.object.authService;

import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with a page of the roles of the auth service and the number of all roles that match.
 */
public class NbiAuthRoleArrayResponse extends NbiResponse {
    private AuthRole[] roles;
    private int totalCount;

    public NbiAuthRoleArrayResponse() {
    }

    public NbiAuthRoleArrayResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public AuthRole[] getRoles() {
        return roles;
    }

    public void setRoles(AuthRole[] roles) {
        this.roles = roles;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
