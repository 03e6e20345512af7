/*
 * Looks up default hotspot access lists by an optional NAME and DOMAIN and returns only those
 * whose domain passes containsSubDomain for the caller. A named domain is checked first and its
 * failure is returned as the response. The storage result is then filtered in memory, and the
 * total is the size of what remains.
 */
package org.cyberix.radius.nbi.commander.pcrf.UsersLists;

import java.util.Arrays;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.pcrf.userLists.NbiHotspotAccessList;
import org.cyberix.radius.nbi.object.response.pcrf.userLists.NbiHotspotAccessListArray;
import org.cyberix.radius.nbi.object.response.pcrf.userLists.NbiHotspotAccessListsResponse;
import org.cyberix.radius.nbi.storage.pcrf.HotspotDefAccessListsStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The default hotspot access lists of the NAME and DOMAIN (each optional) that lie in the caller's domains, with their ids.
 */
@Component
@Lazy
public class RetrieveHotspotDefAccessList extends SimpleCommander<NbiHotspotAccessListsResponse> {

    @Autowired
    private HotspotDefAccessListsStorage storage;

    @Override
    public NbiHotspotAccessListsResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = RequestInfo.getCurrent().getUserDetails();
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, null);
        // An empty DOMAIN is not checked but still reaches the storage unchanged.
        if (domain != null && !domain.isEmpty()) {
            DomainR check = DomainUtils.checkDomainR(domain, role, false, false);
            if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                // The failing check's response is wrapped so that the return type stays
                // NbiHotspotAccessListsResponse.
                return new NbiHotspotAccessListsResponse(check.getResponse());
            }
        }
        // The Integer in the pair is ignored; the count is taken after filtering instead.
        CyberixPair<NbiHotspotAccessListArray, Integer> found =
                storage.retrieveHotspotAccessList(request.getStringParam(INbiRequest.NbiRequestKey.NAME, null), domain);
        // Lists in domains outside the caller's reach are dropped here even when DOMAIN was not
        // given. For example, five found lists with two outside the caller's reach give three
        // lists and a total of 3.
        NbiHotspotAccessList[] lists = Arrays.stream(found.getParamOne().getList())
                .filter(list -> DomainUtils.containsSubDomain(list.getDomain(), role)).toArray(NbiHotspotAccessList[]::new);
        NbiHotspotAccessListsResponse response = new NbiHotspotAccessListsResponse();
        response.setLists(new NbiHotspotAccessListArray(lists));
        // The total reflects the filtered array, not the number the storage matched.
        response.setTotal(lists.length);
        return response;
    }
}
