/*
 * Lists the SSIDs that match attribute values. The NAME of each ATTR_LIST entry is resolved to an
 * SSID attribute, and its VALUE is put into a filter map. The storage returns the matching (name,
 * domain) pairs for the caller's role, and toResponse turns them into the response array. With no
 * ATTR_LIST the filter is empty.
 */
package org.cyberix.radius.nbi.commander.ssid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.StringPair;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeNameDomainResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiNameDomainArray;
import org.cyberix.radius.nbi.object.ssid.SSIDAttr;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The SSIDs of the caller's domains that have every attribute value of ATTR_LIST ({NAME, VALUE}
 * maps; none lists them all).
 */
@Component
@Lazy
public class RetrieveSsidListCommander extends SsidLinkCommander<NbiCodeNameDomainResponse> {

    @Override
    public NbiCodeNameDomainResponse handle(INbiRequest request) throws CyberixException {
        Map<SSIDAttr, String> filter = new HashMap<>();
        List<Map<NbiRequestKey, String>> attrs = request.getListParam(NbiRequestKey.ATTR_LIST);
        if (attrs != null) {
            // Each entry is a map holding NAME and VALUE. An unknown NAME stops the whole request
            // with NO_SUCH_SSID_ATTRIBUTE, naming the value it was given.
            for (Map<NbiRequestKey, String> attr : attrs) {
                SSIDAttr ssidAttr = SSIDAttr.getByName(attr.get(NbiRequestKey.NAME));
                if (ssidAttr == null) {
                    throw CyberixException.localized(ErrorCode.NO_SUCH_SSID_ATTRIBUTE, attr.get(NbiRequestKey.NAME));
                }
                // The attribute is the map key, so a repeated attribute keeps only its last value.
                // A missing VALUE is stored as null.
                filter.put(ssidAttr, attr.get(NbiRequestKey.VALUE));
            }
        }
        // The role from CLIENT_ROLE is passed on unchanged, so the storage decides which domains
        // are searched.
        return toResponse(ssidStorage.getAllSsids(filter, request.getParam(NbiRequestKey.CLIENT_ROLE)));
    }

    /**
     * The first element of each pair becomes the name and the second the domain. An empty list
     * gives an empty array.
     */
    static NbiCodeNameDomainResponse toResponse(List<StringPair> pairs) {
        return new NbiCodeNameDomainResponse(new NbiNameDomainArray(pairs.stream()
                .map(p -> new NbiNameDomain(p.getParamOne(), p.getParamTwo())).toArray(NbiNameDomain[]::new)));
    }
}
