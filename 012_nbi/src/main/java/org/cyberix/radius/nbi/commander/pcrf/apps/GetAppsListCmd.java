/*
 * Lists apps lists page by page using an offset. It validates DOMAIN, COUNT, START_INDEX and the
 * order, turns the domains into a regular expression for the storage, and returns the slice with
 * the storage's total match count. Unlike the hotspot pages, paging here is by START_INDEX rather
 * than by page number.
 */
package org.cyberix.radius.nbi.commander.pcrf.apps;

import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiApps;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiAppsListResponse;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A page (COUNT, default 20, from START_INDEX; ORDER_BY name or domain; ORDER_TYPE ASC or DESC) of the
 * apps lists of DOMAIN (or of the caller's domains) whose name contains NAME.
 */
@Component
@Lazy
public class GetAppsListCmd extends AppsCommander<NbiAppsListResponse> {

    @Override
    public NbiAppsListResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = RequestInfo.getCurrent().getUserDetails();
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, null);
        // The default scope is all the caller's domains. A non-empty DOMAIN replaces it only after
        // checkDomain.
        List<String> domains = role.getDomains();
        if (domain != null && !domain.isEmpty()) {
            DomainUtils.checkDomain(domain, role, false, false);
            domains = List.of(domain);
        }
        Integer count = request.getParam(INbiRequest.NbiRequestKey.COUNT);
        Integer offset = request.getParam(INbiRequest.NbiRequestKey.START_INDEX);
        // Absent COUNT and START_INDEX are allowed and get defaults later. Only given values are
        // range-checked, so COUNT 0 or START_INDEX -1 is refused.
        if (count != null && count < 1) {
            throw CyberixException.localized(ErrorCode.INCORRECT_COUNT_VALUE, count);
        }
        if (offset != null && offset < 0) {
            throw CyberixException.localized(ErrorCode.INCORRECT_START_INDEX_VALUE, offset);
        }
        String orderBy = request.getStringParam(INbiRequest.NbiRequestKey.ORDER_BY, "name");
        String orderType = request.getStringParam(INbiRequest.NbiRequestKey.ORDER_TYPE, "ASC");
        // Only name and domain are sortable, matched case-sensitively. ORDER_TYPE is matched
        // case-insensitively.
        if (!orderBy.matches("name|domain") || !orderType.matches("(?i)ASC|DESC")) {
            throw CyberixException.localized(ErrorCode.INCORRECT_ORDER_BY_VALUE, orderBy + " " + orderType);
        }
        // Domains pass through domainsToFilters and then domainsToRegexp. For example, COUNT 10
        // with START_INDEX 30 asks for ten rows from offset 30, and no values give 20 rows from 0.
        // The last argument is true for ascending, and NAME may be null.
        CyberixPair<NbiApps[], Long> found = storage.getAppsList(request.getStringParam(INbiRequest.NbiRequestKey.NAME, null),
                DomainUtils.domainsToRegexp(DomainUtils.domainsToFilters(domains)), count == null ? 20 : count,
                offset == null ? 0 : offset, orderBy, "ASC".equalsIgnoreCase(orderType));
        NbiAppsListResponse response = new NbiAppsListResponse();
        response.setApps(found.getParamOne());
        // The total is the storage's Long count of matches, independent of the slice size.
        response.setTotal(found.getParamTwo());
        return response;
    }
}
