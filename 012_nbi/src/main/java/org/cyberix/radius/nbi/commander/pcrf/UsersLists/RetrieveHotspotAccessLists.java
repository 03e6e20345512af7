/*
 * Returns one page of hotspot access lists. HotspotListsPage validates the domain, count, page and
 * order, and the storage receives these values with FLEX_FILTER and returns the page together with
 * a total.
 */
package org.cyberix.radius.nbi.commander.pcrf.UsersLists;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.pcrf.userLists.NbiHotspotAccessListArray;
import org.cyberix.radius.nbi.object.response.pcrf.userLists.NbiHotspotAccessListsResponse;
import org.cyberix.radius.nbi.storage.pcrf.HotspotAccessListsStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A page (COUNT, PAGE from 1, ORDER_BY, ORDER_TYPE) of the hotspot access lists of DOMAIN or of the caller's
 * domains whose name contains FLEX_FILTER or whose type or an id equals it.
 */
@Component
@Lazy
public class RetrieveHotspotAccessLists extends SimpleCommander<NbiHotspotAccessListsResponse> {

    @Autowired
    private HotspotAccessListsStorage storage;

    @Override
    public NbiHotspotAccessListsResponse handle(INbiRequest request) throws CyberixException {
        // Building the page validates everything first, so a bad COUNT, PAGE or order throws
        // before the storage is reached.
        HotspotListsPage page = new HotspotListsPage(request);
        // FLEX_FILTER may be null and is passed on as is.
        CyberixPair<NbiHotspotAccessListArray, Long> found = storage.retrieveHotspotAccessLists(
                request.getStringParam(INbiRequest.NbiRequestKey.FLEX_FILTER, null), page.getDomains(), page.getCount(),
                page.getPage(), page.getOrderBy(), page.getOrder());
        NbiHotspotAccessListsResponse response = new NbiHotspotAccessListsResponse();
        response.setLists(found.getParamOne());
        // The total is the storage's own long count, not the length of the returned page.
        response.setTotal(found.getParamTwo());
        return response;
    }
}
