/*
 * Builds an AND filter from whichever of rule name, domain and device type the request gives. It
 * then lists the matching rules through storage with the caller's role and wraps each rule as an
 * NbiProfile.
 */
package org.cyberix.radius.nbi.commander.profile;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeProfileResponse;
import org.cyberix.radius.nbi.object.response.NbiProfile;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The initialization rules of the caller's domains with their parameters, narrowed by each of
 * NAME, DOMAIN and device TYPE that is given.
 */
@Component
@Lazy
public class RetrieveRulesListCommander extends InitRuleCommander<NbiCodeProfileResponse> {

    @Override
    public NbiCodeProfileResponse handle(INbiRequest request) throws CyberixException {
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        // The column and key arrays are parallel by index.
        String[] columns = {"name", "domain_name", "dev_type"};
        NbiRequestKey[] keys = {NbiRequestKey.NAME, NbiRequestKey.DOMAIN, NbiRequestKey.TYPE};
        for (int i = 0; i < keys.length; i++) {
            String value = request.getStringParam(keys[i]);
            // Empty values count as absent. For NAME "r1" and TYPE "ap", the where string becomes
            // "name = ? AND dev_type = ?" with values ["r1", "ap"].
            if (value != null && !value.isEmpty()) {
                where.add(columns[i] + " = ?");
                // Unlike the link listing, values are matched exactly as given, without
                // lowercasing.
                params.add(value);
            }
        }
        return new NbiCodeProfileResponse(storage.getProfiles(request.getParam(NbiRequestKey.CLIENT_ROLE), true,
                String.join(" AND ", where), false, params.toArray()).stream().map(NbiProfile::new)
                .toArray(NbiProfile[]::new));
    }
}
