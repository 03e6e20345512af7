/*
 * Lists one level of the domain tree for the caller. It passes ID, DOMAIN and the caller's role to
 * getDomainsFlat and wraps the result in an array.
 */
package org.cyberix.radius.nbi.commander.domain;

import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiDomainFlat;
import org.cyberix.radius.nbi.object.response.NbiDomainFlatResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Один уровень дерева доменов: корень, если не заданы ни ID, ни DOMAIN, иначе дети указанного домена.
 */
@Component
@Lazy
public class GetNbiDomainFlat extends DomainCommander<NbiDomainFlatResponse> {

    @Override
    public NbiDomainFlatResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        // ID is passed as the request holds it, and DOMAIN defaults to null when absent. The
        // storage decides which of the two selects the level.
        List<NbiDomainFlat> domains = getDomainStorage().getDomainsFlat(request.getParam(NbiRequestKey.ID),
                request.getStringParam(NbiRequestKey.DOMAIN, null), role);
        return new NbiDomainFlatResponse(domains.toArray(new NbiDomainFlat[0]));
    }
}
