/*
 * Checks the caller's rights on both domains and requires the node domain to have a node in the
 * tree storage. It then posts both names to the EMS and reports success without reading the reply.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Has the EMS move the sessions of the ESRs of a node domain (NODE_DOMAIN) to an ESR domain
 * (ESR_DOMAIN).
 */
@Component
@Lazy
public class ChangeEsrDomainCmd extends EmsTreeObjectCmd<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        String nodeDomain = request.getStringParam(INbiRequest.NbiRequestKey.NODE_DOMAIN, null);
        String esrDomain = request.getStringParam(INbiRequest.NbiRequestKey.ESR_DOMAIN, null);
        // The node domain is checked before the ESR domain, and the first failure's response is
        // returned unchanged.
        for (String domain : new String[]{nodeDomain, esrDomain}) {
            DomainR check = DomainUtils.checkDomainR(domain, role, false, true);
            if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                return check.getResponse();
            }
        }
        // A node domain with no node in the tree gives NODE_BY_DOMAIN_NOT_FOUND with the name, and
        // nothing is sent.
        if (emsTreeStorage.getNodeByDomainName(nodeDomain) == null) {
            return NbiResponse.localized(ErrorCode.NODE_BY_DOMAIN_NOT_FOUND, nodeDomain);
        }
        // Each value goes in as a one-element array, the form the parameter map of the HTTP sender
        // holds.
        Map<String, String[]> params = new HashMap<>();
        params.put(NbiCons.NODE_DOMAIN, new String[]{nodeDomain});
        params.put(NbiCons.ESR_DOMAIN, new String[]{esrDomain});
        httpSender.sendPost(NbiCons.changeEsrDomain, params);
        return new NbiResponse();
    }
}
