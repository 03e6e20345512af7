/*
 * Moves an existing RADIUS user to another domain. Both domains are validated, the user must
 * exist, the new domain must not already hold the name, and its user limit must allow one more.
 * Group links, attribute deletion and attribute insertion run together in one transaction. The
 * radstat domain is updated afterwards, outside it.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Moves a RADIUS user from DOMAIN to NEW_DOMAIN (EditRadiusUserDomain) with its attributes, tariff
 * links and radstat row. The new domain must be free of the name and within its users_limit.
 */
@Component
@Lazy
public class EditRadiusUserDomainCommander extends ModifyRadiusUserCommander<NbiResponse> {

    @Autowired
    @Qualifier("radiusPool")
    private ConnectionPool radiusPool;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String username = getUsername(request);
        String domain = UserCommands.checked(getDomain(request, true));
        // The target domain gets its own validation, separate from the source domain check above.
        String newDomain = UserCommands.checked(getNewDomain(request));
        RadiusUser user = UserCommands.existing(radiusStorage, username, domain);
        RadiusUser moved = new RadiusUser(username, newDomain);
        // A name clash in the target domain returns an error response instead of throwing, and
        // nothing is changed.
        if (radiusStorage.containsName(username, newDomain, moved) != null) {
            return NbiResponse.localized(ErrorCode.OBJECT_WITH_NAME_ALREADY_EXISTS, username + "@" + newDomain);
        }
        // The limit is checked on the target domain for one more user before any write.
        checkUsersLimit(newDomain, 1);

        radiusStorage.fillAttributeObj(user);
        // The moved user receives the same list object, so the attributes written below are
        // exactly those just loaded.
        moved.setAttrList(user.getAttrList());
        // The group move, deletion of the old attributes and insertion under the new domain share
        // one connection, so they run as one transaction.
        UserCommands.inTransaction(radiusPool, connection -> {
            radiusStorage.editRadUserGroup(connection, user, moved);
            radiusStorage.deleteAttributeItems(UserCommands.single(user), connection);
            radiusStorage.setAttributes(moved, connection, true);
        });
        // This update runs after the transactional block returns, on its own and outside that
        // transaction.
        radiusStorage.updateDomainAtRadstat(username, domain, newDomain);
        return new NbiResponse();
    }
}
