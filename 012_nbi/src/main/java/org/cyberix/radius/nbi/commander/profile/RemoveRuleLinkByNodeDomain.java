/*
 * After checking the caller may use the domain, removes the init-link parameters of every link
 * whose node domain is the domain or one nested under it. It then has storage remove the links by
 * node domain.
 */
package org.cyberix.radius.nbi.commander.profile;

import java.util.Map;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.profile.TechnicalProfileLink;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Removes the initialization links of the devices of the domain (DOMAIN) and its nested domains, with their parameters.
 */
@Component
@Lazy
public class RemoveRuleLinkByNodeDomain extends InitRuleCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN);
        checkDomain(domain, request.getParam(NbiRequestKey.CLIENT_ROLE));
        // The superuser query is used because checkDomain has already checked access. For "b.c"
        // the pattern matches "b.c" and "x.b.c" but not "xb.c".
        for (TechnicalProfileLink link : storage.getProfileLinks(UserDetails.SUPERUSER, "node_domain = ? OR node_domain LIKE ?",
                false, domain, "%." + CommonUtils.escapeLike(domain))) {
            // The parameters are deleted first, while the links the query found still exist.
            storage.removeInitLinkParams(link);
        }
        storage.removeLinkByNodeDomain(domain);
        return new NbiResponse();
    }

    @Override
    public CyberixPair<String, Map<String, String[]>> getEmsNbiRequestParams() {
        return rereadInitRules();
    }
}
