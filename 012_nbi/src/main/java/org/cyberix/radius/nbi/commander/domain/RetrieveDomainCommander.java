/*
 * Checks the caller's rights on DOMAIN, reads that domain from storage and turns it into a
 * response holding the requested name, its description and its parameters. The static converter
 * has package access, so other commanders of the package can call it.
 */
package org.cyberix.radius.nbi.commander.domain;

import java.util.Map;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.Domain;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.response.NbiDomain;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.domains.NbiCodeDomainResponse;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Возвращает домен DOMAIN с его собственными параметрами.
 */
@Component
@Lazy
public class RetrieveDomainCommander extends DomainCommander<NbiCodeDomainResponse> {

    @Override
    public NbiCodeDomainResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        DomainR check = DomainUtils.checkDomainR(domain, role, true, true);
        // On a failed check its response is wrapped and returned, and storage is not read.
        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return new NbiCodeDomainResponse(check.getResponse());
        }
        // The domain is read again by the requested name rather than taken from the check result.
        Domain found = getDomainStorage().getDomain(domain, true, false);
        return new NbiCodeDomainResponse(toNbiDomain(domain, found));
    }

    static NbiDomain toNbiDomain(String fullName, Domain domain) {
        Map<String, String> params = domain.getParams();
        // A null parameter map becomes an empty array. Otherwise each map entry becomes one
        // NbiParameter, in the map's iteration order.
        NbiParameter[] parameters = params == null ? new NbiParameter[0] : params.entrySet().stream()
                .map(e -> new NbiParameter(e.getKey(), e.getValue())).toArray(NbiParameter[]::new);
        // The name reported is the one passed in, not one read from the Domain.
        return new NbiDomain(fullName, domain.getDescr(), new NbiParameterArray(parameters));
    }
}
