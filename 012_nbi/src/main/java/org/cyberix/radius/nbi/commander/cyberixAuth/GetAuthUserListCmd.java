package org.cyberix.radius.nbi.commander.cyberixAuth;

import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.authService.AuthUser;
import org.cyberix.radius.nbi.object.authService.NbiAuthUserArrayResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The users of the auth service within the caller's domains (GetAuthUserList) with their
 * attributes and roles: those of DOMAIN (with a leading dot its subdomains too), of the role
 * AUTH_ROLE and whose name contains USER, sorted by name, one page (COUNT, PAGE), with the number of
 * all that match.
 */
@Component
@Lazy
public class GetAuthUserListCmd extends AuthCommander<NbiAuthUserArrayResponse> {

    @Override
    public NbiAuthUserArrayResponse handle(INbiRequest request) throws CyberixException {
        OrderLimitCause cause = getOrderLimit(request, "u.username");
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        String user = request.getStringParam(NbiRequestKey.USER, null);
        String authRole = request.getStringParam(NbiRequestKey.AUTH_ROLE, null);
        NbiAuthUserArrayResponse response = new NbiAuthUserArrayResponse();
        List<AuthUser> users = authServiceStorage.getAuthElementListV2(new AuthUser(), cause, domain, user, authRole, role);
        // as AuthServiceStorage.fillAllAttributes: the password must not be seen
        users.forEach(u -> u.removeAttr("Cleartext-Password"));
        response.setUsers(users.toArray(new AuthUser[0]));
        response.setTotalCount(authServiceStorage.getAuthElementListSize(domain, user, authRole, role));
        return response;
    }
}
