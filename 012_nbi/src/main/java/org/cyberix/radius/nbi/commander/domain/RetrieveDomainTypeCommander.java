/*
 * Checks the caller's rights on DOMAIN, reads the domain from storage and returns the name of the
 * type constant that getDomainType picks for it.
 */
package org.cyberix.radius.nbi.commander.domain;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Тип домена DOMAIN: свой, унаследованный или both.
 */
@Component
@Lazy
public class RetrieveDomainTypeCommander extends DomainCommander<NbiCodeResponse> {

    @Override
    public NbiCodeResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        DomainR check = DomainUtils.checkDomainR(domain, role, true, true);
        // On a failed check its response is wrapped, and storage is not read.
        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return new NbiCodeResponse(check.getResponse());
        }
        // Unlike the time zone commander, this one re-reads the domain by the requested name. The
        // enum constant's name() becomes the response text.
        return new NbiCodeResponse(getDomainType(getDomainStorage().getDomain(domain, true, false)).name());
    }
}
