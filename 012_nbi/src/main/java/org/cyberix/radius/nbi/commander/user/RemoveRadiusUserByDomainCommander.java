/*
 * Deletes the RADIUS users of the request's domain through one deleteUserByDomain call. The domain
 * is first validated by getDomain and UserCommands.checked, and no individual user is looked up.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Removes all RADIUS users of DOMAIN (RemoveRadiusUserByDomain).
 */
@Component
@Lazy
public class RemoveRadiusUserByDomainCommander extends ModifyRadiusUserCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        radiusStorage.deleteUserByDomain(UserCommands.checked(getDomain(request, true)));
        return new NbiResponse();
    }
}
