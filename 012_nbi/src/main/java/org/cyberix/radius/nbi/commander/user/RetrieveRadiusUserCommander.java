/*
 * Looks up one RADIUS user by the request's user name and checked domain, fails with
 * NO_SUCH_RADIUS_USER when the storage does not contain it, then loads its attributes and user
 * group before turning it into the single-user response.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserItemSingleResponse;
import org.cyberix.radius.nbi.object.response.NbiRadiusUserItem;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A RADIUS user with its attributes and tariff (RetrieveRadiusUser).
 */
@Component
@Lazy
public class RetrieveRadiusUserCommander extends ModifyRadiusUserCommander<NbiCodeRadiusUserItemSingleResponse> {

    @Override
    public NbiCodeRadiusUserItemSingleResponse handle(INbiRequest request) throws CyberixException {
        String username = getUsername(request);
        // checked turns a failed domain check into a CyberixException, so the storage is not asked
        // with a domain that failed its check.
        String domain = UserCommands.checked(getDomain(request, true));
        RadiusUser user = UserCommands.existing(radiusStorage, username, domain);
        radiusStorage.fillAttributeObj(user);
        // fillUsergroup takes a list, so single wraps the user in a one-element list.
        radiusStorage.fillUsergroup(UserCommands.single(user));
        return new NbiCodeRadiusUserItemSingleResponse(NbiRadiusUserItem.of(user));
    }
}
