/*
 * Deletes a list of RADIUS users in one storage call, after checking user by user that the
 * caller's role may act on each user's domain. The first failing domain check returns its own
 * response and nothing is deleted, because deleteNames runs only after the whole list has passed.
 */
package org.cyberix.radius.nbi.commander.user;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiNameDomainArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Removes the RADIUS users of USERS (GroupRemoveRadiusUsers) in one transaction; every domain must
 * be the caller's.
 */
@Component
@Lazy
public class GroupRemoveRadiusUsersCommander extends ModifyRadiusUserCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        NbiNameDomainArray users = request.getParam(INbiRequest.NbiRequestKey.USERS);
        // A missing list, a missing entry array or an empty array all give INCORRECT_USER with an
        // empty detail.
        if (users == null || users.getNameDomain() == null || users.getNameDomain().length == 0) {
            return NbiResponse.localized(ErrorCode.INCORRECT_USER, "");
        }
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        List<RadiusUser> items = new ArrayList<>();
        for (NbiNameDomain user : users.getNameDomain()) {
            // The domain check's response is compared by code. Any code other than SUCCESS is
            // handed straight back to the caller.
            IResponse check = DomainUtils.checkDomainR(user.getDomain(), role, false, true).getResponse();
            if (check.getCode() != ErrorCode.SUCCESS.getCode()) {
                return (NbiResponse) check;
            }
            items.add(new RadiusUser(user.getName(), user.getDomain()));
        }
        // The whole list goes to storage in a single call, only after every domain has passed.
        radiusStorage.deleteNames(items);
        return new NbiResponse();
    }
}
