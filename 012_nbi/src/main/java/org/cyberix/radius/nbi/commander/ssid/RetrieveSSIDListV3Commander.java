/*
 * Reads SKIP, COUNT and ATTR_LIST and passes them with the caller's role to the qualified SSID
 * storage for one slice. On success it adds the total that the same filters match, from a second
 * storage call.
 */
package org.cyberix.radius.nbi.commander.ssid;

import java.util.Properties;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiNameDomainTotalResponse;
import org.cyberix.radius.nbi.storage.ssid.ISsidStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * COUNT SSIDs from SKIP on that match the filters of ATTR_LIST (Properties), with the total the
 * filters match; the listing is the SSID storage's.
 */
@Component
@Lazy
public class RetrieveSSIDListV3Commander extends SimpleCommander<NbiNameDomainTotalResponse> {

    @Autowired
    @Qualifier("ssidStorage")
    private ISsidStorage ssidStorage;

    @Override
    public NbiNameDomainTotalResponse handle(INbiRequest request) throws CyberixException {
        Integer skip = request.getParam(NbiRequestKey.SKIP, ErrorCode.INCORRECT_START_INDEX_VALUE, Integer.class, "skip", false);
        Integer count = request.getParam(NbiRequestKey.COUNT, ErrorCode.INCORRECT_COUNT_VALUE, Integer.class, "count", false);
        Properties params = request.getParam(NbiRequestKey.ATTR_LIST);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        // Defaults apply here: no SKIP starts at 0, no COUNT asks for up to Integer.MAX_VALUE
        // entries, and a missing ATTR_LIST becomes an empty Properties.
        NbiNameDomainTotalResponse response = ssidStorage.getSsids(skip == null ? 0 : skip,
                count == null ? Integer.MAX_VALUE : count, params == null ? new Properties() : params, role);
        if (response.getCode() == ErrorCode.SUCCESS.getCode()) {
            // The total is fetched only after a successful listing, so an error response keeps its
            // code without a total. getTotal receives params as read from the request, which is
            // null when ATTR_LIST is absent.
            response.setTotal(ssidStorage.getTotal(params, role).getTotal());
        }
        return response;
    }
}
