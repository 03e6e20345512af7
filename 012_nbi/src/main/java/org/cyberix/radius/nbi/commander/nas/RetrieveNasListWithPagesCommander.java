/*
 * Returns one page of the filtered NAS list with the number of all matches. The WHERE clause from
 * buildWhere serves twice: first it is run with its bound values to count every match, then the
 * same StringBuilder is extended with ORDER BY and an optional LIMIT/OFFSET for the page query.
 * The count therefore has to run before anything is appended. Parameters are then loaded into the
 * NAS of the page.
 */
package org.cyberix.radius.nbi.commander.nas;

import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeNasResponse;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.RadiusDBConstants.Nas;
import org.apache.commons.lang3.EnumUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A page (COUNT, PAGE from 0) of the NAS list filtered by SEARCH, IP, DOMAIN, DESCR and NAME, sorted by
 * ORDER_BY (a nas column) and ORDER_TYPE (asc/desc), with the total that matched.
 */
@Component
@Lazy
public class RetrieveNasListWithPagesCommander extends NasCommander<NbiCodeNasResponse> {

    @Override
    public NbiCodeNasResponse handle(INbiRequest request) throws CyberixException {
        CyberixPair<StringBuilder, List<Object>> where = buildWhere(request, request.getStringParam(NbiRequestKey.NAME, null),
                request.getStringParam(NbiRequestKey.DOMAIN, null), request.getStringParam(NbiRequestKey.IP, null),
                request.getStringParam(NbiRequestKey.DESCR, null));
        Object[] params = where.getParamTwo().toArray();
        // This runs before ORDER BY and LIMIT are appended to the same builder, so total covers
        // every match and not just this page.
        int total = getRadiusStorage().getNasCount(where.getParamOne().toString(), params);
        String orderBy = request.getStringParam(NbiRequestKey.ORDER_BY, Nas.nasname.name());
        // ORDER_BY is written into the SQL text rather than bound, so only names of the Nas enum
        // get through. Any other value, e.g. "foo", returns INCORRECT_ORDER_BY_VALUE before the
        // page query runs.
        if (!EnumUtils.isValidEnum(Nas.class, orderBy)) {
            return new NbiCodeNasResponse(NbiResponse.localized(ErrorCode.INCORRECT_ORDER_BY_VALUE, orderBy));
        }
        // Only a case-insensitive "desc" sorts descending; a missing or any other ORDER_TYPE sorts
        // ascending.
        StringBuilder sql = where.getParamOne().append(" ORDER BY ").append(orderBy)
                .append("desc".equalsIgnoreCase(request.getStringParam(NbiRequestKey.ORDER_TYPE, null)) ? " DESC" : " ASC");
        Integer count = request.getParam(NbiRequestKey.COUNT);
        Integer page = request.getParam(NbiRequestKey.PAGE);
        // Without a positive COUNT no LIMIT is added and every match comes back. PAGE counts from
        // 0: COUNT 20 with PAGE 3 gives LIMIT 20 OFFSET 60, and a missing PAGE gives OFFSET 0.
        if (count != null && count > 0) {
            sql.append(" LIMIT ").append(count).append(" OFFSET ").append(count * (page == null ? 0 : page));
        }
        List<NbiNas> list = getRadiusStorage().getNasList(sql.toString(), params);
        getRadiusStorage().getNasParams(list);
        return new NbiCodeNasResponse(list.toArray(new NbiNas[0]), total);
    }
}
