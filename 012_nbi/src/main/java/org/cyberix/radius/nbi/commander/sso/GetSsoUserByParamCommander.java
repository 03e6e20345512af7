/*
 * Searches SSO users by a text fragment. USER_NAME is URL-encoded and handed to the config, which
 * builds the by-param path around it. The array answer becomes the response's users.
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
 * The users of the SSO server of this client (sso.clientId) whose name or description contains USER_NAME (GetSsoUserByParam).
 */
@Component
@Lazy
public class GetSsoUserByParamCommander extends SsoCommander<NbiSsoUsersResponse> {

    @Override
    public NbiSsoUsersResponse handle(INbiRequest request) throws CyberixException {
        String part = request.getStringParam(NbiRequestKey.USER_NAME, ErrorCode.PARAM_NOT_SPECIFIED, null, true);
        NbiSsoUsersResponse response = new NbiSsoUsersResponse();
        // Unlike the by-name and by-email lookups, no query is appended here.
        // getGetUserByParamPath decides where the encoded fragment goes.
        response.setUsers(toUsers(call("GET", config.getGetUserByParamPath(encode(part)), null)));
        return response;
    }
}
