/*
 * Creates a default hotspot access list with the same flow as the non-default command. The list
 * checked by HotspotDefAccessListsStorage.getNbiObject is stored through an injected instance of
 * that same class.
 */
package org.cyberix.radius.nbi.commander.pcrf.UsersLists;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.pcrf.userLists.NbiHotspotAccessList;
import org.cyberix.radius.nbi.storage.pcrf.HotspotDefAccessListsStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Creates a default hotspot access list (NAME, DOMAIN, LIST_TYPE WHITE or BLACK, STRING_LIST of numeric ids) in a domain
 * of the caller.
 */
@Component
@Lazy
public class CreateHotspotDefAccessList extends SimpleCommander<NbiResponse> {

    @Autowired
    private HotspotDefAccessListsStorage storage;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        ErrorCodeWith<NbiHotspotAccessList> list = HotspotDefAccessListsStorage.getNbiObject(request);
        if (!list.isSuccess()) {
            // A failed parse returns its own response, cast to NbiResponse, and nothing is stored.
            return (NbiResponse) list.getResponse();
        }
        // The storage's response, success or error, is passed straight back.
        return storage.createHotspotDefAccessList(list.getObject());
    }
}
