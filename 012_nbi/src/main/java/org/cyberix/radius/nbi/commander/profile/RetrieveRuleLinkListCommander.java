/*
 * Builds an AND filter from whichever of device key, rule name, rule domain and node domain the
 * request gives. It then lists the matching links through storage, passing the caller's role
 * along.
 */
package org.cyberix.radius.nbi.commander.profile;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.profile.TechnicalProfileLink;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeProfileLinkResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The initialization links of the caller's domains with their parameters, narrowed by each of the
 * device key (KEYS), rule NAME, rule DOMAIN and NODE_DOMAIN that is given.
 */
@Component
@Lazy
public class RetrieveRuleLinkListCommander extends InitRuleCommander<NbiCodeProfileLinkResponse> {

    @Override
    public NbiCodeProfileLinkResponse handle(INbiRequest request) throws CyberixException {
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        // The column and request key arrays are parallel, so an entry must be added to both at the
        // same index.
        String[] columns = {"device_key", "rule_name", "rule_domain", "node_domain"};
        NbiRequestKey[] keys = {NbiRequestKey.KEYS, NbiRequestKey.NAME, NbiRequestKey.DOMAIN, NbiRequestKey.NODE_DOMAIN};
        for (int i = 0; i < keys.length; i++) {
            String value = request.getStringParam(keys[i]);
            // Null and empty values add no condition. With no filters at all, an empty where
            // string is passed.
            if (value != null && !value.isEmpty()) {
                where.add(columns[i] + " = ?");
                // Only the device key is lowercased. For KEYS "AA:BB" and DOMAIN "x", the where
                // string becomes "device_key = ? AND rule_domain = ?" with values ["aa:bb", "x"].
                params.add(i == 0 ? value.toLowerCase() : value);
            }
        }
        // Values reach storage only as bound parameters, and the columns come from the fixed
        // array.
        return new NbiCodeProfileLinkResponse(storage.getProfileLinks(request.getParam(NbiRequestKey.CLIENT_ROLE),
                String.join(" AND ", where), false, params.toArray()).toArray(new TechnicalProfileLink[0]));
    }
}
