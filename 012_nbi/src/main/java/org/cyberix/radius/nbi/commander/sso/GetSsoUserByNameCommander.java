/*
 * Looks up SSO users by name. The required USER_NAME is URL-encoded into the username query of the
 * by-name path. toUsers turns the array answer into the response's user list.
 */
package org.cyberix.radius.nbi.commander.sso;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.sso.NbiSsoUsersResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The user of the SSO server named USER_NAME (GetSsoUserByName); none when there is no such user.
 */
@Component
@Lazy
public class GetSsoUserByNameCommander extends SsoCommander<NbiSsoUsersResponse> {

    @Override
    public NbiSsoUsersResponse handle(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(NbiRequestKey.USER_NAME, ErrorCode.PARAM_NOT_SPECIFIED, null, true);
        NbiSsoUsersResponse response = new NbiSsoUsersResponse();
        // The users are returned as the server sends them, without the exact-name check the delete
        // command applies. An empty array gives an empty list.
        response.setUsers(toUsers(call("GET", config.getGetUserByNamePath() + "?username=" + encode(name), null)));
        return response;
    }
}
