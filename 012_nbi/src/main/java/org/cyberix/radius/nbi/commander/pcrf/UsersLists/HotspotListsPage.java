/*
 * Parses and validates the domain, paging and ordering parameters shared by the two paged hotspot
 * access list commands, and turns them into the values their storages take. The constructor does
 * all the work and throws CyberixException on a bad count, page or order. A built object therefore
 * holds a count and page of at least 1, one of four sort fields, and a direction of 1 or -1.
 */
package org.cyberix.radius.nbi.commander.pcrf.UsersLists;

import java.util.Collection;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;

/**
 * The paging of a hotspot access lists request: domains (DOMAIN, checked against the caller, or the
 * caller's domains), COUNT (default 20), PAGE (from 1), ORDER_BY (id, name, domain or list_type) and
 * ORDER_TYPE (ASC or DESC).
 */
class HotspotListsPage {
    /**
     * These are the only sort names a caller may give; "id" is renamed below.
     */
    private static final List<String> ORDER_FIELDS = List.of("id", "name", "domain", "list_type");

    /**
     * Filters from domainsToFilters, built from either the one requested domain or all of the
     * caller's domains.
     */
    private final Collection<String> domains;
    private final int count;
    private final int page;
    private final String orderBy;
    /**
     * 1 means ascending and -1 means descending.
     */
    private final int order;

    HotspotListsPage(INbiRequest request) throws CyberixException {
        UserDetails role = RequestInfo.getCurrent().getUserDetails();
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, null);
        // An empty DOMAIN counts as absent, which widens the scope to every domain of the caller.
        if (domain == null || domain.isEmpty()) {
            domains = DomainUtils.domainsToFilters(role.getDomains());
        } else {
            // A named domain goes through checkDomain for the caller before it becomes the only
            // filter.
            DomainUtils.checkDomain(domain, role, false, false);
            domains = DomainUtils.domainsToFilters(List.of(domain));
        }
        Integer countParam = request.getParam(INbiRequest.NbiRequestKey.COUNT);
        Integer pageParam = request.getParam(INbiRequest.NbiRequestKey.PAGE);
        // The defaults are 20 rows on page 1.
        count = countParam == null ? 20 : countParam;
        page = pageParam == null ? 1 : pageParam;
        if (count < 1) {
            throw CyberixException.localized(ErrorCode.INCORRECT_COUNT_VALUE, count);
        }
        if (page < 1) {
            throw CyberixException.localized(ErrorCode.INCORRECT_PAGE_VALUE, page);
        }
        String orderByParam = request.getStringParam(INbiRequest.NbiRequestKey.ORDER_BY, "name");
        String orderType = request.getStringParam(INbiRequest.NbiRequestKey.ORDER_TYPE, "ASC");
        // ORDER_BY is matched case-sensitively and ORDER_TYPE case-insensitively. For example,
        // "name" with "desc" passes, while "Name" with "ASC" fails, and the error carries both
        // values.
        if (!ORDER_FIELDS.contains(orderByParam) || !orderType.matches("(?i)ASC|DESC")) {
            throw CyberixException.localized(ErrorCode.INCORRECT_ORDER_BY_VALUE, orderByParam + " " + orderType);
        }
        // The public field "id" becomes "_id"; the other three fields keep their names.
        orderBy = "id".equals(orderByParam) ? "_id" : orderByParam;
        // For example, "desc" gives -1 and "Asc" gives 1.
        order = "ASC".equalsIgnoreCase(orderType) ? 1 : -1;
    }

    Collection<String> getDomains() {
        return domains;
    }

    int getCount() {
        return count;
    }

    int getPage() {
        return page;
    }

    String getOrderBy() {
        return orderBy;
    }

    int getOrder() {
        return order;
    }
}
