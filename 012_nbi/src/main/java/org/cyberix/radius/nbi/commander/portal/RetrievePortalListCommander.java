/*
 * Loads every portal under the root access scope and keeps only those the caller may see:
 * root-scoped portals, every portal for a superuser, and otherwise portals whose domain
 * DomainUtils.containsSubDomain accepts for the caller. Each kept portal becomes a name and domain
 * pair.
 */
package org.cyberix.radius.nbi.commander.portal;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodePortalListResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiNameDomainArray;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The portals the caller may use: those of the root scope (domain "") and those of the caller's
 * domains, with their domains. The request's argument is not used.
 */
@Component("RetrievePortalList")
@Lazy
public class RetrievePortalListCommander extends PortalCommander<NbiCodePortalListResponse> {

    @Override
    public NbiCodePortalListResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = RequestInfo.getCurrent().getUserDetails();
        // All portals are fetched and the access check runs in memory. The OR short-circuits, so a
        // root-scoped portal is kept without consulting the caller's role or domains.
        NbiNameDomain[] portals = getPortalStorage().getPortalCrud().getAll(AccessScope.ROOT).stream()
                .filter(portal -> AccessScope.ROOT.equals(portal.getScope()) || role.isSuperuser()
                        || DomainUtils.containsSubDomain(portal.getScope().toDomainString(), role))
                .map(portal -> new NbiNameDomain(portal.getName(), portal.getScope().toDomainString()))
                .toArray(NbiNameDomain[]::new);
        // The pairs are wrapped twice, first in an array holder and then in the response.
        NbiCodePortalListResponse response = new NbiCodePortalListResponse();
        response.setResponse(new NbiNameDomainArray(portals));
        return response;
    }
}
