/*
 * Stamps the activity of an existing RADIUS user through the storage and answers with
 * NO_SUCH_RADIUS_USER as a response, not an exception, when the user is unknown.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Records now as the last activity (radstat user_update_date) of the RADIUS user USER
 * (UpdateUserActivity).
 */
@Component
@Lazy
public class UpdateRadiusUserActivityCmd extends ModifyRadiusUserCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        CyberixPair<RadiusUser, Boolean> user = UserCommands.checked(getUser(request));
        // The pair's second element tells whether the user exists; the short-circuit skips the
        // update for unknown users, and an update that changes zero rows is reported the same way.
        if (!user.getParamTwo() || radiusStorage.updateRadiusUserActivity(user.getParamOne()) == 0) {
            return NbiResponse.localized(ErrorCode.NO_SUCH_RADIUS_USER, user.getParamOne().getName(), user.getParamOne().getDomain());
        }
        return new NbiResponse();
    }
}
