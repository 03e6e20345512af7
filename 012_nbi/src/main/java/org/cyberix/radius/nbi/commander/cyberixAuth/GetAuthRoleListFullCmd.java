/*
 * Loads every auth role through the storage call that skips the domain check, keeps those whose
 * name contains the AUTH_ROLE text, and cuts one page out of the filtered list in memory. The
 * total it reports is the size of the list before paging.
 */
package org.cyberix.radius.nbi.commander.cyberixAuth;

import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.authService.AuthRole;
import org.cyberix.radius.nbi.object.authService.NbiAuthRoleArrayResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * All roles of the auth service with their attributes (GetAuthRolesListAll), whatever their
 * domains: those whose name contains AUTH_ROLE, sorted by name, one page of them (COUNT, PAGE),
 * with the number of all that match.
 */
@Component
@Lazy
public class GetAuthRoleListFullCmd extends AuthCommander<NbiAuthRoleArrayResponse> {

    @Override
    public NbiAuthRoleArrayResponse handle(INbiRequest request) throws CyberixException {
        OrderLimitCause cause = getOrderLimit(request, new AuthRole().getDBField());
        // The empty default makes contains() true for every name, so a request without AUTH_ROLE
        // keeps all roles.
        String filter = request.getStringParam(INbiRequest.NbiRequestKey.AUTH_ROLE, "");
        List<AuthRole> roles = authServiceStorage.getRoleListWithoutDomainsCheck(cause).stream()
                .filter(role -> role.getName().contains(filter)).collect(Collectors.toList());
        NbiAuthRoleArrayResponse response = new NbiAuthRoleArrayResponse();
        response.setTotalCount(roles.size());
        // With COUNT 10 and PAGE 2, from is 20 and to is 30. Both bounds are clamped to the list
        // size, so a page past the end gives an empty array. A COUNT of 0 or less returns the
        // whole list.
        int from = cause.getCount() > 0 ? Math.min(roles.size(), getPage(request) * cause.getCount()) : 0;
        int to = cause.getCount() > 0 ? Math.min(roles.size(), from + cause.getCount()) : roles.size();
        response.setRoles(roles.subList(from, to).toArray(new AuthRole[0]));
        return response;
    }

    /**
     * A missing PAGE means the first page, 0.
     */
    private static int getPage(INbiRequest request) {
        Integer page = request.getParam(INbiRequest.NbiRequestKey.PAGE);
        return page == null ? 0 : page;
    }
}
