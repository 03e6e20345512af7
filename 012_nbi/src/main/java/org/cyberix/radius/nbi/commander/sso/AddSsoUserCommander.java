/*
 * Creates an SSO user. A JSON object is built from USER_NAME, EMAIL and PHONE, and the request is
 * refused if any obligatory SSOAttributes value is blank. The required PASSWORD and the optional
 * DESCRIPTION are then added, and the object is posted to the add-user path through call. Success
 * returns a plain response.
 */
package org.cyberix.radius.nbi.commander.sso;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.tools.sso.SSOAttributes;
import org.json.JSONObject;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Adds a user to the SSO server (AddSsoUser): USER_NAME, PASSWORD, EMAIL, PHONE, DESCRIPTION; the obligatory attributes (SSOAttributes) must be given.
 */
@Component
@Lazy
public class AddSsoUserCommander extends SsoCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        JSONObject user = new JSONObject();
        user.put(SSOAttributes.username.name(), request.getStringParam(NbiRequestKey.USER_NAME, null));
        user.put(SSOAttributes.email.name(), request.getStringParam(NbiRequestKey.EMAIL, null));
        user.put(SSOAttributes.phone.name(), request.getStringParam(NbiRequestKey.PHONE, null));
        // JSONObject.put with a null value removes the key, and optString then gives an empty
        // string. An omitted obligatory parameter therefore counts as blank. Only the three values
        // put above can pass this check.
        for (SSOAttributes attribute : SSOAttributes.values()) {
            if (attribute.isObligatory() && user.optString(attribute.name()).isBlank()) {
                throw CyberixException.localized(ErrorCode.PARAM_NOT_SPECIFIED, attribute.name());
            }
        }
        // The password is read after the attribute check, so a request missing both reports the
        // attribute first.
        user.put("password", request.getStringParam(NbiRequestKey.PASSWORD, ErrorCode.PARAM_NOT_SPECIFIED, null, true));
        user.put("description", request.getStringParam(NbiRequestKey.DESCRIPTION, null));
        // The answer body is ignored. A status outside 2xx throws from call, so reaching the
        // return means the server accepted the user.
        call("POST", config.getAddUserPath(), user);
        return new NbiResponse();
    }
}
