/*
 * Deletes one RADIUS user after validating its domain and confirming through UserCommands.existing
 * that the user exists.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Removes a RADIUS user (RemoveRadiusUser) with its tariff links and radstat row.
 */
@Component
@Lazy
public class RemoveRadiusUserCommander extends ModifyRadiusUserCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String username = getUsername(request);
        String domain = UserCommands.checked(getDomain(request, true));
        // The existence lookup comes first, so deleteName is reached only with a user that
        // existing returned.
        radiusStorage.deleteName(UserCommands.existing(radiusStorage, username, domain), true);
        return new NbiResponse();
    }
}
