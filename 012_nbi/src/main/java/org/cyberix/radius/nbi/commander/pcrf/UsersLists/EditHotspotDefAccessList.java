/*
 * Handles an edit of a default hotspot access list, following the same path as the non-default
 * edit. It parses the list from the request and resolves NEW_DOMAIN, falling back to the current
 * domain. A real move is checked against the caller's domains and the default-portal check, and
 * the default-list storage then writes the list under the resolved domain.
 */
package org.cyberix.radius.nbi.commander.pcrf.UsersLists;

import org.cyberix.radius.nbi.commander.portal.PortalCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.pcrf.userLists.NbiHotspotAccessList;
import org.cyberix.radius.nbi.storage.pcrf.HotspotDefAccessListsStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Replaces the type and ids of a default hotspot access list and moves it to NEW_DOMAIN (when given). A list that a
 * portal uses keeps its domain.
 */
@Component
@Lazy
public class EditHotspotDefAccessList extends PortalCommander<NbiResponse> {

    @Autowired
    private HotspotDefAccessListsStorage storage;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        // A failed parse is returned as its own response, before any domain is read.
        ErrorCodeWith<NbiHotspotAccessList> result = HotspotDefAccessListsStorage.getNbiObject(request);
        if (!result.isSuccess()) {
            return (NbiResponse) result.getResponse();
        }
        NbiHotspotAccessList list = result.getObject();
        String newDomain = request.getStringParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, null);
        // An empty NEW_DOMAIN is treated the same as a missing one.
        if (newDomain == null || newDomain.isEmpty()) {
            newDomain = list.getDomain();
        } else if (!newDomain.equals(list.getDomain())) {
            // The arguments false, true are the ones the non-default edit passes for a target
            // domain.
            DomainR check = DomainUtils.checkDomainR(newDomain, RequestInfo.getCurrent().getUserDetails(), false, true);
            if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                return check.getResponse();
            }
            // checkDefPortalParams takes the list's present name and domain, so the check concerns
            // the domain being left.
            checkDefPortalParams(list.getName(), list.getDomain());
        }
        return storage.editHotspotAccessList(list, newDomain);
    }
}
