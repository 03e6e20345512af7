/*
 * Replaces a RADIUS user's tariff links with a single link to the requested tariff. An unknown
 * user yields an error response instead of an exception. The delete, the insert and the radstat
 * update run in one transaction on the RADIUS pool.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Sets the tariff CODE of the RADIUS user USER (SetTariffForRadiusUser), replacing its former
 * tariff links.
 */
@Component
@Lazy
public class AddRadiusUserGroupCommander extends ModifyRadiusUserCommander<NbiResponse> {

    @Autowired
    @Qualifier("radiusPool")
    private ConnectionPool radiusPool;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        // The pair's second value tells whether the user exists; the first still carries the name
        // and domain used in the error.
        CyberixPair<RadiusUser, Boolean> user = UserCommands.checked(getUser(request));
        if (!user.getParamTwo()) {
            return NbiResponse.localized(ErrorCode.NO_SUCH_RADIUS_USER, user.getParamOne().getName(), user.getParamOne().getDomain());
        }
        // The tariff is resolved before the transaction opens, so a bad code fails without
        // touching any links.
        RadiusTariff tariff = getTariff(request);
        UserCommands.inTransaction(radiusPool, connection -> {
            // All existing links go first; otherwise the new link would sit alongside the old
            // ones.
            radiusStorage.deleteUserGroup(UserCommands.single(user.getParamOne()), connection);
            // The new link gets priority 1.
            radiusStorage.addUserGroup(user.getParamOne(), tariff.generateRadiusGroup(), 1, connection);
            radiusStorage.updateRadstatUserTariffName(UserCommands.single(user.getParamOne()), tariff.getName(), connection);
        });
        return new NbiResponse();
    }
}
