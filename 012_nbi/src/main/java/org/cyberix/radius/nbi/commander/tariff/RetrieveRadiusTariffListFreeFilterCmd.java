/*
 * Runs a free-text tariff search and returns one slice with portals attached, plus the total match
 * count. It first validates every requested domain and the sort direction; any refusal throws
 * before storage is touched. The list query and the count query share filter, domains, type and
 * role. Both return a Result, and unwrap rethrows its error.
 */
package org.cyberix.radius.nbi.commander.tariff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffWithPortalsResponse;
import org.cyberix.radius.nbi.object.response.NbiSingleTariffWithPortals;
import org.cyberix.radius.nbi.object.tariff.TariffType;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * COUNT tariffs after SKIP of one kind (TYPE Portal, else BRAS) whose name/code/domain text contains FLEX_FILTER, of DOMAINS and their subdomains or else of the caller's domains, sorted by ORDER_BY and ORDER_TYPE, with their portals, user counts when COUNT_USERS, and the number of all that match (RetrieveRadiusTariffListFreeSearch).
 */
@Component
@Lazy
public class RetrieveRadiusTariffListFreeFilterCmd extends TariffCommander<NbiCodeTariffWithPortalsResponse> {

    @Override
    public NbiCodeTariffWithPortalsResponse handle(INbiRequest request) throws CyberixException {
        String filter = request.getStringParam(NbiRequestKey.FLEX_FILTER, null);
        String[] domainArray = request.getParam(NbiRequestKey.DOMAINS);
        // A missing DOMAINS parameter becomes an empty list rather than null, so the loop and the
        // storage calls always get a list.
        List<String> domains = domainArray == null ? new ArrayList<>() : Arrays.asList(domainArray);
        // Every listed domain must pass checkDomain; the first refused one aborts the whole
        // request.
        for (String domain : domains) {
            checkDomain(domain, request, false);
        }
        String orderType = request.getStringParam(NbiRequestKey.ORDER_TYPE, null);
        // Matching is case-insensitive against the enum constant names; an absent parameter
        // matches nothing and leaves order null.
        OrderLimitCause.OrderType order = Arrays.stream(OrderLimitCause.OrderType.values())
                .filter(t -> t.name().equalsIgnoreCase(orderType)).findFirst().orElse(null);
        // Null or blank ORDER_TYPE is accepted with order null; only a non-blank value naming no
        // constant is rejected.
        if (orderType != null && !orderType.isBlank() && order == null) {
            throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, orderType);
        }
        // getType returns null when TYPE is absent or names no TariffType, and that null is passed
        // to storage unchanged.
        TariffType type = getType(request);
        NbiCodeTariffWithPortalsResponse response = new NbiCodeTariffWithPortalsResponse();
        // SKIP and COUNT default to 0 through getInt; a storage error is rethrown by unwrap before
        // portals are attached.
        response.setTariff(toArray(tariffStorage.setPortalList(unwrap(tariffStorage.getTariffsByTypeAndFreeFilter(filter, domains, type,
                request.getStringParam(NbiRequestKey.ORDER_BY, null), order, Boolean.TRUE.equals(request.getParam(NbiRequestKey.COUNT_USERS)),
                getInt(request, NbiRequestKey.SKIP), getInt(request, NbiRequestKey.COUNT), getRole(request)))),
                NbiSingleTariffWithPortals.class, NbiSingleTariffWithPortals[]::new));
        // The total uses the same filter, domains, type and role but no skip, count or ordering.
        response.setTotalCount(unwrap(tariffStorage.getTariffsTotalByTypeAndFreeFilter(filter, domains, type, getRole(request))));
        return response;
    }
}
