/*
 * Deletes an SSO user by name in two calls. A GET by username returns candidate users. The first
 * one whose username equals USER_NAME exactly supplies the id for the DELETE path. If none
 * matches, INCORRECT_USER is thrown.
 */
package org.cyberix.radius.nbi.commander.sso;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Deletes the user USER_NAME from the SSO server (DeleteSsoUser): looked up by name for its id, then deleted by id.
 */
@Component
@Lazy
public class DeleteSsoUserCommander extends SsoCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(NbiRequestKey.USER_NAME, ErrorCode.PARAM_NOT_SPECIFIED, null, true);
        // Returned users are compared by exact equality, so a user whose username differs from the
        // request is skipped.
        for (NbiParameterArray user : toUsers(call("GET", config.getGetUserByNamePath() + "?username=" + encode(name), null))) {
            if (name.equals(NbiParameterArray.toMap(user).get(NbiCons.USER_USERNAME))) {
                // The id is URL-encoded before it is placed in the path. The method returns after
                // the first match, so at most one user is deleted per request.
                call("DELETE", config.getDelUserPath(encode(NbiParameterArray.toMap(user).get(NbiCons.USER_ID))), null);
                return new NbiResponse();
            }
        }
        throw CyberixException.localized(ErrorCode.INCORRECT_USER, name);
    }
}
