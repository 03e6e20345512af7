/*
 * Validates the paging values, chooses the sort key, asks SSID storage for one page, then adds
 * each SSID's parameter map and a total from a separate size query. An ORDER_BY outside COLUMNS is
 * treated as an attribute sort: it is resolved through SSIDAttr and flagged to the storage. The
 * list from getSsidListParams is read by index, so it must line up entry for entry with the SSID
 * list.
 */
package org.cyberix.radius.nbi.commander.ssid;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.object.response.NbiSsidArray;
import org.cyberix.radius.nbi.object.response.NbiSsidArrayResponse;
import org.cyberix.radius.nbi.object.ssid.SSIDAttr;
import org.cyberix.radius.nbi.storage.SSIDStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * One page (COUNT per page, 0 for all; PAGE from 1) of the SSIDs of the caller's domains with
 * their parameters, filtered by a NAME pattern and a DOMAIN ('.' first for nested domains) and
 * sorted by ORDER_BY (a column of SSID or an SSID attribute) in ORDER_TYPE (ASC or DESC).
 */
@Component
@Lazy
public class RetrieveSSIDListV2Commander extends SimpleCommander<NbiSsidArrayResponse> {
    /**
     * The SSID columns that ORDER_BY may name directly; any other value must name an SSIDAttr or
     * the request is rejected.
     */
    private static final List<String> COLUMNS = Arrays.asList("name", "domain_name", "descr", "create_date",
            "update_date", "status", "security", "ssidtype");

    @Autowired
    private SSIDStorage ssidStorage;

    @Override
    public NbiSsidArrayResponse handle(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(NbiRequestKey.NAME);
        String domain = request.getStringParam(NbiRequestKey.DOMAIN);
        Integer count = request.getParam(NbiRequestKey.COUNT, ErrorCode.INCORRECT_COUNT_VALUE, Integer.class, "count", false);
        Integer page = request.getParam(NbiRequestKey.PAGE, ErrorCode.INCORRECT_PAGE_VALUE, Integer.class, "page", false);
        // A count of 0 passes this check and is the value for an unpaged listing; only negative
        // counts fail. PAGE must be at least 1 when given.
        if (count != null && count < 0) {
            throw CyberixException.localized(ErrorCode.INCORRECT_COUNT_VALUE, count);
        }
        if (page != null && page < 1) {
            throw CyberixException.localized(ErrorCode.INCORRECT_PAGE_VALUE, page);
        }
        String orderBy = request.getStringParam(NbiRequestKey.ORDER_BY, "name");
        // ORDER_BY defaults to "name", which is a column, so a request without it sorts by SSID
        // name.
        boolean attributeSort = !COLUMNS.contains(orderBy);
        if (attributeSort) {
            SSIDAttr attr = SSIDAttr.getByName(orderBy);
            if (attr == null) {
                throw CyberixException.localized(ErrorCode.INCORRECT_ORDER_BY_VALUE, orderBy);
            }
            // The attribute's own name replaces the request text, so the storage receives the name
            // SSIDAttr defines rather than the caller's spelling.
            orderBy = attr.getName();
        }
        // Any ORDER_TYPE other than DESC, in any letter case, sorts ascending, and so does a
        // missing ORDER_TYPE. PAGE becomes zero-based: page 3 gives 2, and a missing page gives 0.
        // A missing count gives 0.
        OrderLimitCause cause = new OrderLimitCause(orderBy,
                "DESC".equalsIgnoreCase(request.getStringParam(NbiRequestKey.ORDER_TYPE))
                        ? OrderLimitCause.OrderType.DESC : OrderLimitCause.OrderType.ASC,
                count == null ? 0 : count, page == null ? 0 : page - 1);
        List<CyberixPair<Integer, NbiSsid>> ssids = ssidStorage.getSsidList(name, domain, cause, attributeSort);
        List<Map<SSIDAttr, String>> params = ssidStorage.getSsidListParams(ssids);
        NbiSsid[] items = new NbiSsid[ssids.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = ssids.get(i).getParamTwo();
            RetrieveSsidCommander.addParams(items[i], params.get(i));
        }
        // The total is counted by name and domain only, so it reports all matches rather than the
        // size of this page.
        return new NbiSsidArrayResponse(new NbiSsidArray(items), ssidStorage.getSizeSsidList(name, domain));
    }
}
