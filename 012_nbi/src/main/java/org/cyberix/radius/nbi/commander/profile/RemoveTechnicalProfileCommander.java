/*
 * Checks that the caller may use DOMAIN, then asks storage to delete the rule built from NAME,
 * DOMAIN and TYPE. There is no existence check here, so the outcome for an unknown rule is
 * whatever deleteTechnicalProfile does.
 */
package org.cyberix.radius.nbi.commander.profile;

import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.profile.TechnicalProfile;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Removes the initialization rule of NAME, DOMAIN and device TYPE with its parameters.
 */
@Component
@Lazy
public class RemoveTechnicalProfileCommander extends InitRuleCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN);
        // Only the domain is checked against the caller's role. The name and type go to storage as
        // given.
        checkDomain(domain, request.getParam(NbiRequestKey.CLIENT_ROLE));
        // The response is a plain success whenever deleteTechnicalProfile returns without
        // throwing.
        storage.deleteTechnicalProfile(new TechnicalProfile(request.getStringParam(NbiRequestKey.NAME), domain,
                request.getStringParam(NbiRequestKey.TYPE)));
        return new NbiResponse();
    }

    @Override
    public CyberixPair<String, Map<String, String[]>> getEmsNbiRequestParams() {
        return rereadInitRules();
    }
}
