/*
 * Sets a RADIUS user's deactivation flag from FLAG, optionally with a stop time. Another commander
 * calls the protected method to reuse the same validation and storage call; a missing user yields
 * an error response.
 */
package org.cyberix.radius.nbi.commander.user;

import java.time.Instant;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Deactivates (FLAG true) or activates a RADIUS user (DeactivateRadiusUser).
 */
@Component("DeactivateRadiusUserCommander")
@Lazy
public class DeactivateRadiusUserCommander extends ModifyRadiusUserCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        // A null stop time means the flag is set without any end time.
        return deactivate(request, null);
    }

    /** Sets the flag; with the flag off and a stop time the user stays deactivated until then. */
    protected NbiResponse deactivate(INbiRequest request, Instant stopTime) throws CyberixException {
        String username = getUsername(request);
        String domain = UserCommands.checked(getDomain(request, true));
        // FLAG must be present as a Boolean; otherwise the request fails with
        // INCORRECT_REQUEST_PARAM.
        Boolean flag = request.getParam(INbiRequest.NbiRequestKey.FLAG, ErrorCode.INCORRECT_REQUEST_PARAM,
                Boolean.class, "deactivate", true);
        // Storage returns false when it finds no such user, which becomes a NO_SUCH_RADIUS_USER
        // response rather than an exception.
        if (!radiusStorage.deactivateRadiusUser(new RadiusUser(username, domain), flag, stopTime,
                request.getParam(INbiRequest.NbiRequestKey.LOCALE))) {
            return NbiResponse.localized(ErrorCode.NO_SUCH_RADIUS_USER, username, domain);
        }
        return new NbiResponse();
    }
}
