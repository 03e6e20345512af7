/*
 * Returns per-domain integral status for a list of domains: one page plus the total count. The
 * handler checks DOMAINS, COUNT and SKIP, then checks every domain for read access. It queries
 * EmsGeoStorage for the page and, only if that succeeds, for the total, whose totalSize is copied
 * into the page response. NESTED decides whether both queries include the domains below the given
 * ones.
 */
package org.cyberix.radius.nbi.commander.ems;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.domains.NbiDomainsIntegralStatusResponse;
import org.cyberix.radius.nbi.storage.geo.EmsGeoStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The integral status of the access points of domains (DOMAINS, with their nested domains when
 * NESTED), domain by domain: COUNT of them after SKIP, and the total.
 */
@Component
@Lazy
public class RetrieveDomainsIntegralStatusCmd3 extends SimpleCommander<NbiDomainsIntegralStatusResponse> {

    @Autowired
    private EmsGeoStorage emsGeoStorage;

    @Override
    public NbiDomainsIntegralStatusResponse handle(INbiRequest request) throws CyberixException {
        String[] domains = request.getParam(INbiRequest.NbiRequestKey.DOMAINS);
        Boolean nested = request.getParam(INbiRequest.NbiRequestKey.NESTED);
        Integer count = request.getParam(INbiRequest.NbiRequestKey.COUNT);
        Integer skip = request.getParam(INbiRequest.NbiRequestKey.SKIP);
        // An empty domain array is treated the same as a missing one.
        if (domains == null || domains.length == 0) {
            return new NbiDomainsIntegralStatusResponse(NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, "domains"));
        }
        if (count == null || count < 0) {
            return new NbiDomainsIntegralStatusResponse(NbiResponse.localized(ErrorCode.INCORRECT_COUNT_VALUE, count));
        }
        // SKIP is optional; when it is absent, the page starts at 0.
        if (skip != null && skip < 0) {
            return new NbiDomainsIntegralStatusResponse(NbiResponse.localized(ErrorCode.INCORRECT_START_INDEX_VALUE, skip));
        }
        // Every domain is checked before any query runs. The first domain that fails returns its
        // check response, and the domains after it are not checked.
        for (String domain : domains) {
            DomainR check = DomainUtils.checkDomainR(domain, request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE), false, true);
            if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                return new NbiDomainsIntegralStatusResponse(check.getResponse());
            }
        }
        // A missing NESTED counts as false.
        boolean recursive = Boolean.TRUE.equals(nested);
        NbiDomainsIntegralStatusResponse response = emsGeoStorage.getDomainIntegralStatusData(domains, recursive,
                skip == null ? 0 : skip, count);
        if (response.getCode() == ErrorCode.SUCCESS.getCode()) {
            NbiDomainsIntegralStatusResponse total = emsGeoStorage.getDomainIntegralStatusTotal(domains, recursive);
            if (total.getCode() != ErrorCode.SUCCESS.getCode()) {
                // If the total query fails, its error response replaces the page that was already
                // fetched.
                return total;
            }
            response.setTotalSize(total.getTotalSize());
        }
        return response;
    }
}
