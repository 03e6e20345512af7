/*
 * Serves a client that caches the domain list. When HASH equals the current counter, it sends an
 * empty list. Otherwise it sends the enriched domains under the roots
 * GetFullDomainsPartitionCmd.getRoots picks. Both replies carry the current counter.
 */
package org.cyberix.radius.nbi.commander.domain;

import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.domains.NbiDomain2;
import org.cyberix.radius.nbi.object.response.domains.NbiDomain2ArrayResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Полный список доменов оператора, если счётчик изменений отличается от HASH клиента; иначе только
 * счётчик.
 */
@Component
@Lazy
public class GetFullDomainsChangedCmd extends DomainCommander<NbiDomain2ArrayResponse> {

    @Override
    public NbiDomain2ArrayResponse handle(INbiRequest request) throws CyberixException {
        Integer clientHash = request.getParam(NbiRequestKey.HASH);
        int hash = getDomainStorage().getDomainsHash();
        // The null test has to come first, because comparing a null Integer with an int would
        // unbox it and throw.
        if (clientHash != null && clientHash == hash) {
            return new NbiDomain2ArrayResponse(new NbiDomain2[0], hash);
        }
        List<NbiDomain2> domains = getDomainStorage().getEnrichedDomains(GetFullDomainsPartitionCmd.getRoots(request));
        return new NbiDomain2ArrayResponse(domains.toArray(new NbiDomain2[0]), hash);
    }
}
