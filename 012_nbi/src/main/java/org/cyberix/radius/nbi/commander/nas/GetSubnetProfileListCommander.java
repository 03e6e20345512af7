/*
 * Lists PCRF location subnet profiles that match the request's filter parameters. It passes the
 * caller's role to the storage together with the filters and wraps the resulting list in the
 * response.
 */
package org.cyberix.radius.nbi.commander.nas;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.pcrf.subnets.NbiLocationSubnetProfileBonnieResponse;
import org.cyberix.radius.nbi.storage.pcrf.SubnetsStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The location subnet profiles of the PCRF matching the FILTER_PARAMS (subnet_name, vrf, location,
 * user_domain ...), within the caller's domains.
 */
@Component
@Lazy
public class GetSubnetProfileListCommander extends SimpleCommander<NbiLocationSubnetProfileBonnieResponse> {

    /**
     * The qualifier selects the SubnetsStorage bean named "pcrfSubnetsStorage", which decides the
     * injected bean when more than one SubnetsStorage exists.
     */
    @Autowired
    @Qualifier("pcrfSubnetsStorage")
    private SubnetsStorage subnetsStorage;

    @Override
    public NbiLocationSubnetProfileBonnieResponse handle(INbiRequest request) throws CyberixException {
        // FILTER_PARAMS is converted to a name-to-value map keyed by filter names such as
        // subnet_name or vrf.
        Map<String, String> filters = NbiParameterArray.toMap(request.getParam(NbiRequestKey.FILTER_PARAMS));
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        return new NbiLocationSubnetProfileBonnieResponse(
                subnetsStorage.getLocationSubnetProfileList(filters == null ? new HashMap<>() : filters, role));
    }
}
