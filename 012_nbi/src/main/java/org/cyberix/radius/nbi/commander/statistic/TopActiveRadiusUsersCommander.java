/*
 * Checks the domain against the caller and builds a descending order-and-page clause from
 * ORDER_BY, COUNT and START_INDEX. It then asks the RADIUS storage for per-user statistics over
 * radacct within the optional time window. The list is returned as an array in the response, and a
 * failed domain check is returned as an error response instead.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.response.statistic.NbiAccountStatistics;
import org.cyberix.radius.nbi.object.response.topactiveusers.NbiTopActiveUsersResponse;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The most active users between TIME_START and TIME_END in DOMAIN (a leading dot adds the subdomains,
 * none means all of the caller's): ORDER_BY sessionTime, sessions or (by default) traffic, descending,
 * COUNT of them from START_INDEX; only users whose radstat row matches DEACTIVATED and one of the
 * USER_CATEGORY categories, when given.
 */
@Component
@Lazy
public class TopActiveRadiusUsersCommander extends StatisticCommander<NbiTopActiveUsersResponse> {

    @Override
    public NbiTopActiveUsersResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        if (!CommonUtils.isEmpty(domain)) {
            UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
            NbiResponse check = DomainUtils.checkDomainWithDotR(domain, role, false, true).getResponse();
            // Any code other than SUCCESS is copied into the response, so the caller sees the
            // check's own error.
            if (check.getCode() != ErrorCode.SUCCESS.getCode()) {
                return new NbiTopActiveUsersResponse(check);
            }
        }
        Integer count = request.getParam(NbiRequestKey.COUNT);
        Integer offset = request.getParam(NbiRequestKey.START_INDEX);
        // A missing, zero or negative COUNT becomes a page of 10.
        int size = count == null || count <= 0 ? 10 : count;
        OrderLimitCause order = new OrderLimitCause(orderColumn(request.getStringParam(NbiRequestKey.ORDER_BY, null)),
                OrderLimitCause.OrderType.DESC, size, offset == null ? 0 : offset / size);
        Instant start = getTime(request, NbiRequestKey.TIME_START);
        Instant end = getTime(request, NbiRequestKey.TIME_END);
        // Absent times are passed as null rather than defaulted, and DEACTIVATED and USER_CATEGORY
        // are passed through untyped.
        List<NbiAccountStatistics> users = getRadiusStorage().getRadiusUserStatsticsOnlyRadacct(null, domain,
                start == null ? null : Date.from(start), end == null ? null : Date.from(end), order,
                request.getParam(NbiRequestKey.DEACTIVATED), request.getParam(NbiRequestKey.USER_CATEGORY));
        return new NbiTopActiveUsersResponse(users.toArray(new NbiAccountStatistics[0]));
    }

    /**
     * Maps ORDER_BY, ignoring case, to the aggregate expression used for sorting. Null or any
     * unrecognized value sorts by total traffic, input plus output octets.
     */
    private static String orderColumn(String orderBy) {
        if ("sessionTime".equalsIgnoreCase(orderBy)) {
            return "SUM(acctsessiontime)";
        }
        if ("sessions".equalsIgnoreCase(orderBy)) {
            return "COUNT(*)";
        }
        return "SUM(acctinputoctets) + SUM(acctoutputoctets)";
    }
}
