package org.cyberix.radius.nbi.object.response.sso;

import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Users of the SSO server, each as its attributes (user_id, username, email, phone, description).
 */
public class NbiSsoUsersResponse extends NbiResponse {
    private NbiParameterArray[] users;

    public NbiSsoUsersResponse() {
    }

    public NbiSsoUsersResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiParameterArray[] getUsers() {
        return users;
    }

    public void setUsers(NbiParameterArray[] users) {
        this.users = users;
    }
}
