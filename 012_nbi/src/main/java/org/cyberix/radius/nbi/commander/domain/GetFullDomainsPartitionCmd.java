/*
 * Returns a slice of the full domain list under the caller's roots, starting SKIP entries in and
 * COUNT entries long, together with the current change counter.
 */
package org.cyberix.radius.nbi.commander.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.domains.NbiDomain2;
import org.cyberix.radius.nbi.object.response.domains.NbiDomain2ArrayResponse;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Часть (SKIP, COUNT) полного списка доменов оператора с их типами и текущим счётчиком изменений.
 */
@Component
@Lazy
public class GetFullDomainsPartitionCmd extends DomainCommander<NbiDomain2ArrayResponse> {

    @Override
    public NbiDomain2ArrayResponse handle(INbiRequest request) throws CyberixException {
        // SKIP and COUNT are both unboxed to int, so a missing one throws NullPointerException.
        int skip = request.<Integer>getParam(NbiRequestKey.SKIP);
        int count = request.<Integer>getParam(NbiRequestKey.COUNT);
        int hash = getDomainStorage().getDomainsHash();
        List<NbiDomain2> domains = getDomainStorage().getFullDomains(getRoots(request), skip, count);
        return new NbiDomain2ArrayResponse(domains.toArray(new NbiDomain2[0]), hash);
    }

    /** The root of the tree for a superuser, else the operator's own domains. */
    static Collection<String> getRoots(INbiRequest request) {
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        return role.isSuperuser() ? Collections.singletonList(DomainUtils.getRootDomainName())
                : role.getDomains();
    }
}
