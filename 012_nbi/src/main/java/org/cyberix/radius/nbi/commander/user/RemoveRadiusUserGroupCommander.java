/*
 * Unlinks one existing RADIUS user from its tariff. Within one inTransaction call on the radius
 * connection pool, it deletes the user's group link and sets the user's radstat tariff name to
 * null.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Removes the tariff links of a RADIUS user (RemoveRadiusUserTariff).
 */
@Component
@Lazy
public class RemoveRadiusUserGroupCommander extends ModifyRadiusUserCommander<NbiResponse> {

    /**
     * This pool supplies the connection that both storage calls below share.
     */
    @Autowired
    @Qualifier("radiusPool")
    private ConnectionPool radiusPool;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String username = getUsername(request);
        String domain = UserCommands.checked(getDomain(request, true));
        RadiusUser user = UserCommands.existing(radiusStorage, username, domain);
        // Both updates receive the same connection from inTransaction, and each gets the user
        // wrapped by UserCommands.single.
        UserCommands.inTransaction(radiusPool, connection -> {
            radiusStorage.deleteUserGroup(UserCommands.single(user), connection);
            radiusStorage.updateRadstatUserTariffName(UserCommands.single(user), null, connection);
        });
        return new NbiResponse();
    }
}
