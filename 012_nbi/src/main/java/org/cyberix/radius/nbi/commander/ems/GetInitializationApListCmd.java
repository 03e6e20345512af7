/*
 * Forwards a paged, filtered list request for initializing access points to the EMS over HTTP. The
 * handler checks COUNT, START_INDEX and ORDER_TYPE locally. It then builds a parameter map holding
 * either a superuser flag or the caller's domains, plus each optional value that is present. The
 * map is posted with sendPost to getInitializationApList, and the reply is decoded as
 * NbiInitializationApListResponse.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiInitializationApListResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Has the EMS list the access points that asked for initialization in the caller's domains: a page
 * (COUNT from START_INDEX) of those matching FLEX_FILTER, ordered by ORDER_BY and ORDER_TYPE.
 */
@Component
@Lazy
public class GetInitializationApListCmd extends EmsTreeObjectCmd<NbiInitializationApListResponse> {

    /**
     * Adds a single-valued entry only for non-null values, so omitted options are left out of the
     * post instead of being sent as text; for example, count 20 becomes "count" mapped to {"20"}.
     */
    private static void put(Map<String, String[]> params, String name, Object value) {
        if (value != null) {
            params.put(name, new String[]{value.toString()});
        }
    }

    @Override
    public NbiInitializationApListResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        Integer count = request.getParam(INbiRequest.NbiRequestKey.COUNT);
        Integer startIndex = request.getParam(INbiRequest.NbiRequestKey.START_INDEX);
        String orderType = request.getStringParam(INbiRequest.NbiRequestKey.ORDER_TYPE, null);
        // Count and startIndex are optional; zero is accepted and only negatives are refused.
        if (count != null && count < 0) {
            return new NbiInitializationApListResponse(NbiResponse.localized(ErrorCode.INCORRECT_COUNT_VALUE, count));
        }
        if (startIndex != null && startIndex < 0) {
            return new NbiInitializationApListResponse(NbiResponse.localized(ErrorCode.INCORRECT_START_INDEX_VALUE, startIndex));
        }
        // The order type is compared without regard to case, so "asc" passes and is forwarded
        // unchanged. Any other text is refused with INCORRECT_ORDER_BY_VALUE.
        if (orderType != null && !"ASC".equalsIgnoreCase(orderType) && !"DESC".equalsIgnoreCase(orderType)) {
            return new NbiInitializationApListResponse(NbiResponse.localized(ErrorCode.INCORRECT_ORDER_BY_VALUE, orderType));
        }
        Map<String, String[]> params = new HashMap<>();
        // Superusers send only the flag and no domain list; other callers send their role's
        // domains, so the EMS scopes the list by role.
        if (role.isSuperuser()) {
            params.put(NbiCons.SUPERUSER_PARAM, new String[]{"true"});
        } else {
            params.put(NbiCons.DOMAIN_PARAM, role.getRoleDomainArray());
        }
        put(params, "filter", request.getStringParam(INbiRequest.NbiRequestKey.FLEX_FILTER, null));
        put(params, "count", count);
        put(params, "startIndex", startIndex);
        put(params, "orderBy", request.getStringParam(INbiRequest.NbiRequestKey.ORDER_BY, null));
        put(params, "orderType", orderType);
        return sendPost(NbiCons.getInitializationApList, params, NbiInitializationApListResponse.class);
    }
}
