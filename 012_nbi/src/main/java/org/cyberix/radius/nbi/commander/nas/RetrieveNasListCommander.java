/*
 * Lists the NAS of the caller's domains. The inherited buildWhere gives a WHERE clause and its
 * bound values, the storage runs the query with them, and then the parameters of each NAS are
 * loaded into the same list before it is wrapped in the response.
 */
package org.cyberix.radius.nbi.commander.nas;

import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeNasResponse;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The NAS of the caller's domains, with their parameters; SEARCH narrows them to those whose address,
 * name or description contains the text.
 */
@Component
@Lazy
public class RetrieveNasListCommander extends NasCommander<NbiCodeNasResponse> {

    @Override
    public NbiCodeNasResponse handle(INbiRequest request) throws CyberixException {
        // The four nulls pass no name, domain, IP or description filter, which the paged variant
        // fills from the request.
        CyberixPair<StringBuilder, List<Object>> where = buildWhere(request, null, null, null, null);
        List<NbiNas> list = getRadiusStorage().getNasList(where.getParamOne().toString(), where.getParamTwo().toArray());
        // The result of getNasParams is not taken, so the parameters reach the response through
        // the NAS objects already held in list.
        getRadiusStorage().getNasParams(list);
        // Without paging, the total is simply the size of the list returned.
        return new NbiCodeNasResponse(list.toArray(new NbiNas[0]), list.size());
    }
}
