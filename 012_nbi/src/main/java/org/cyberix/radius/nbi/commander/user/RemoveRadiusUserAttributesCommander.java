/*
 * Removes attributes from one existing RADIUS user. The names from the request are parsed into
 * RadiusAttr values, the user's existence is checked, and deleteAttrsForRadiusUser removes them.
 */
package org.cyberix.radius.nbi.commander.user;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Removes the named attributes (ATTR_LIST, a String array) of a RADIUS user
 * (RemoveRadiusUserAttributes); an attribute the user lacks is an error.
 */
@Component
@Lazy
public class RemoveRadiusUserAttributesCommander extends ModifyRadiusUserCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String username = getUsername(request);
        String domain = UserCommands.checked(getDomain(request, true));
        List<String> names = extractAttributes(request);
        // A null result from extractAttributes is answered with a NO_RADIUS_USER_ATTRIBUTES
        // response rather than an exception.
        if (names == null) {
            return NbiResponse.localized(ErrorCode.NO_RADIUS_USER_ATTRIBUTES, "");
        }
        List<RadiusAttr> attrs = new ArrayList<>();
        for (String name : names) {
            // Every name is parsed before the user lookup and the deletion. If parsing a name
            // throws, nothing has been removed yet.
            attrs.add(RadiusAttr.parseRadiusAttr(name, true));
        }
        // The returned user is not kept. The call serves only as an existence check before the
        // delete.
        UserCommands.existing(radiusStorage, username, domain);
        radiusStorage.deleteAttrsForRadiusUser(username, domain, attrs, true);
        return new NbiResponse();
    }
}
