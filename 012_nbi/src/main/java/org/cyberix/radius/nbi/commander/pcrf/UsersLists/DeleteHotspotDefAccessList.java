/*
 * Handles a request to delete a default hotspot access list. It reads the NAME and DOMAIN pair,
 * runs the inherited default-portal check on it, and returns the storage's own response as the
 * result.
 */
package org.cyberix.radius.nbi.commander.pcrf.UsersLists;

import org.cyberix.radius.nbi.commander.portal.PortalCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.pcrf.HotspotDefAccessListsStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Deletes a default hotspot access list (NAME, DOMAIN) that no portal uses.
 */
@Component
@Lazy
public class DeleteHotspotDefAccessList extends PortalCommander<NbiResponse> {

    @Autowired
    private HotspotDefAccessListsStorage storage;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        // NAME is required. A request without it is answered with INCORRECT_REQUEST_PARAM,
        // labelled "name".
        String name = request.getStringParam(INbiRequest.NbiRequestKey.NAME, ErrorCode.INCORRECT_REQUEST_PARAM, "name", true);
        // DOMAIN is optional, and null is passed on to both the check and the storage.
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, null);
        // The portal check runs before the storage call, so a list that this check rejects is
        // never deleted.
        checkDefPortalParams(name, domain);
        return storage.deleteHotspotDefAccessList(name, domain);
    }
}
