/*
 * Returns a sorted page of accounting sessions together with a summary for the same filters. After
 * validating an optional domain and reading the page, it resolves ORDER_BY against the Radacct
 * column names and builds an OrderLimitCause. Storage is called twice, in order:
 * getAccountingSummary first, then searchAccountingListForUser, which receives the summary's
 * number. The response combines the page of sessions, the summary and that number.
 */
package org.cyberix.radius.nbi.commander.user;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.db.SqlFilter;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiAcct;
import org.cyberix.radius.nbi.object.response.NbiCodeAcctSummaryResponse;
import org.cyberix.radius.nbi.storage.RadiusDBConstants.Radacct;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A page of the accounting sessions of USER_NAME (a LIKE pattern) of DOMAIN (".d" with its
 * subdomains) on the NAS NAS_FILTER, started between TIME_START and TIME_END, with their totals and
 * number (RetrieveRadiusUserAcctData2). ORDER_BY names a radacct column (default acctstarttime).
 */
@Component
@Lazy
public class RetrieveRadiusUserAcctDataCommander2 extends SimpleCommander<NbiCodeAcctSummaryResponse> {

    @Autowired
    private RadiusStorage radiusStorage;

    @Override
    public NbiCodeAcctSummaryResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        String domain = RetrieveRadiusAcctDataCommander.empty(request.getStringParam(NbiRequestKey.DOMAIN));
        // Only a non-empty domain is validated. Without one, the domain passed to storage is null.
        if (domain != null) {
            UserCommands.checked(getMandatoryDomain(request, false));
        }
        String username = RetrieveRadiusAcctDataCommander.empty(request.getStringParam(NbiRequestKey.USER_NAME));
        int[] page = RetrieveLastRadiusUserListCommander.page(request);
        String orderBy = RetrieveRadiusAcctDataCommander.empty(request.getStringParam(NbiRequestKey.ORDER_BY));
        try {
            // Only names of Radacct constants are accepted, so the ordering column comes from the
            // enum, not from raw request text. An unknown name throws INCORRECT_ORDER_BY_VALUE
            // with that name, and a missing one falls back to acctstarttime.
            orderBy = orderBy == null ? Radacct.acctstarttime.name() : Radacct.valueOf(orderBy).name();
        } catch (IllegalArgumentException e) {
            throw CyberixException.localized(ErrorCode.INCORRECT_ORDER_BY_VALUE, orderBy);
        }
        // ORDER_TYPE "ASC", in any letter case, sorts ascending; any other value, or none, sorts
        // descending. The cause receives the page size and offset divided by size. Example: offset
        // 40 with size 20 passes 2, and page always yields an offset that is an exact multiple of
        // the size.
        OrderLimitCause cause = new OrderLimitCause(orderBy, "ASC".equalsIgnoreCase(request.getStringParam(NbiRequestKey.ORDER_TYPE))
                ? OrderLimitCause.OrderType.ASC : OrderLimitCause.OrderType.DESC, page[1], page[0] / page[1]);
        String nas = RetrieveRadiusAcctDataCommander.empty(request.getStringParam(NbiRequestKey.NAS_FILTER));
        // The NAS value is bound as the parameter of "nasipaddress = ?". No filter is built when
        // NAS_FILTER is empty.
        SqlFilter nasFilter = nas == null ? null : new SqlFilter().put(Radacct.nasipaddress.name() + " = ?", nas);
        Date start = date(request.getParam(NbiRequestKey.TIME_START));
        Date end = date(request.getParam(NbiRequestKey.TIME_END));

        // The summary runs first because its second value is passed to the session search and also
        // returned in the response.
        CyberixPair<NbiAcct, Integer> summary = radiusStorage.getAccountingSummary(username, domain, start, end, nasFilter, role);
        CyberixPair<List<NbiAcct>, Integer> sessions = radiusStorage.searchAccountingListForUser(role, username, domain,
                start, end, nasFilter, cause, summary.getParamTwo());
        return new NbiCodeAcctSummaryResponse(sessions.getParamOne().toArray(new NbiAcct[0]), summary.getParamOne(),
                summary.getParamTwo());
    }

    private static Date date(Calendar calendar) {
        return calendar == null ? null : calendar.getTime();
    }
}
