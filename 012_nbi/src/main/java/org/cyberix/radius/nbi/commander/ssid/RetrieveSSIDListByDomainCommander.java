/*
 * Lists the SSIDs stored in DOMAIN. The domain is required and is checked against the caller's
 * role without its leading '.'. It is then turned into a nested-domain WHERE clause on the SSID
 * domain_name column for the storage search.
 */
package org.cyberix.radius.nbi.commander.ssid;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeNameDomainResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiNameDomainArray;
import org.cyberix.radius.nbi.storage.SSIDStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The SSIDs stored in the domain (DOMAIN; with a leading '.' also in its nested domains).
 */
@Component
@Lazy
public class RetrieveSSIDListByDomainCommander extends SsidLinkCommander<NbiCodeNameDomainResponse> {

    @Override
    public NbiCodeNameDomainResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, ErrorCode.PARAM_NOT_SPECIFIED, "domain", true);
        // The dot is stripped only for the permission check. For example, ".a.com" is checked as
        // a.com, while the clause below still receives ".a.com" so that nested domains are
        // included.
        checkDomain(domain.startsWith(".") ? domain.substring(1) : domain, request.getParam(NbiRequestKey.CLIENT_ROLE), true);
        return new NbiCodeNameDomainResponse(new NbiNameDomainArray(ssidStorage.searchSsid("WHERE "
                + DomainUtils.getNestedDomainClause(domain, null, SSIDStorage.SSID.domain_name.name(), false))
                .toArray(new NbiNameDomain[0])));
    }
}
