/*
 * Looks up SSO users by e-mail. The required EMAIL is URL-encoded into the query of the by-email
 * path. Each user in the JSON array answer becomes one parameter array in the response.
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
 * The users of the SSO server with the e-mail address EMAIL (GetSsoUserByEmail).
 */
@Component
@Lazy
public class GetSsoUserByEmailCommander extends SsoCommander<NbiSsoUsersResponse> {

    @Override
    public NbiSsoUsersResponse handle(INbiRequest request) throws CyberixException {
        String email = request.getStringParam(NbiRequestKey.EMAIL, ErrorCode.PARAM_NOT_SPECIFIED, null, true);
        NbiSsoUsersResponse response = new NbiSsoUsersResponse();
        // toUsers casts the answer to a JSON array. A successful answer that is a single object
        // therefore fails instead of giving users.
        response.setUsers(toUsers(call("GET", config.getGetUserByEmailPath() + "?email=" + encode(email), null)));
        return response;
    }
}
