/*
 * Returns one page of per-domain integral status together with the total count. The handler checks
 * COUNT and the start position. It then checks the domain for read access with any leading dot
 * removed. Next it queries EmsGeoStorage for the page and, only when that succeeds, for the total,
 * whose totalSize is copied into the page response.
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
 * The integral status of the access points of a domain (DOMAINS; a leading dot takes the nested
 * domains too), domain by domain: a page (COUNT from START_INDEX, else from PAGE) and the total.
 */
@Component
@Lazy
public class RetrieveDomainsIntegralStatusCmd2 extends SimpleCommander<NbiDomainsIntegralStatusResponse> {

    @Autowired
    private EmsGeoStorage emsGeoStorage;

    @Override
    public NbiDomainsIntegralStatusResponse handle(INbiRequest request) throws CyberixException {
        String domains = request.getStringParam(INbiRequest.NbiRequestKey.DOMAINS, null);
        Integer count = request.getParam(INbiRequest.NbiRequestKey.COUNT);
        Integer page = request.getParam(INbiRequest.NbiRequestKey.PAGE);
        Integer startIndex = request.getParam(INbiRequest.NbiRequestKey.START_INDEX);
        // COUNT is required; zero is accepted.
        if (count == null || count < 0) {
            return new NbiDomainsIntegralStatusResponse(NbiResponse.localized(ErrorCode.INCORRECT_COUNT_VALUE, count));
        }
        // Either START_INDEX must be zero or more, or, when it is absent, PAGE must be zero or
        // more. A negative START_INDEX is refused even when PAGE is valid. In the PAGE case, the
        // message carries a null start index.
        if (startIndex == null && (page == null || page < 0) || startIndex != null && startIndex < 0) {
            return new NbiDomainsIntegralStatusResponse(NbiResponse.localized(ErrorCode.INCORRECT_START_INDEX_VALUE, startIndex));
        }
        // The dot is removed only for the access check, so ".a.b" is checked as "a.b" while ".a.b"
        // is still passed to storage.
        DomainR check = DomainUtils.checkDomainR(domains == null || !domains.startsWith(".") ? domains : domains.substring(1),
                request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE), false, true);
        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return new NbiDomainsIntegralStatusResponse(check.getResponse());
        }
        NbiDomainsIntegralStatusResponse response = emsGeoStorage.getDomainIntegralStatusData(domains,
                startIndex != null ? startIndex : page * count, count);
        if (response.getCode() == ErrorCode.SUCCESS.getCode()) {
            NbiDomainsIntegralStatusResponse total = emsGeoStorage.getDomainIntegralStatusTotal(domains);
            // If the total query fails, its error response replaces the page that was already
            // fetched.
            if (total.getCode() != ErrorCode.SUCCESS.getCode()) {
                return total;
            }
            response.setTotalSize(total.getTotalSize());
        }
        return response;
    }
}
