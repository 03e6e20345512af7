/*
 * Builds one WHERE clause with buildWhere and runs three queries on it. They count distinct
 * usernames with open sessions, count distinct usernames of today's sessions, and sum the in and
 * out octets of today's sessions.
 */
package org.cyberix.radius.nbi.commander.dashboard;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiGuestStatistics;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.RadiusDBConstants.Radacct;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The guests of an SSID in the caller's domains: online now, seen today, and today's traffic.
 */
@Component
@Lazy
public class RetrieveGuestStatisticsCommander extends DashboardCommander<NbiGuestStatistics> {

    @Override
    public NbiGuestStatistics handle(INbiRequest request) throws CyberixException {
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();
        NbiResponse check = buildWhere(request, where, params);
        if (check.getCode() != ErrorCode.SUCCESS.getCode()) {
            return new NbiGuestStatistics(check);
        }
        NbiGuestStatistics statistics = new NbiGuestStatistics();
        // Concatenating with + yields a new string and leaves the builder unchanged, so the same
        // clause and parameter list serve all three queries.
        statistics.setOnlineUsers(getRadiusStorage().getAccountingEntriesDistinctUsernameCount(where + ONLINE, params));
        statistics.setTodayUsers(getRadiusStorage().getAccountingEntriesDistinctUsernameCount(where + TODAY, params));
        List<java.math.BigInteger> sums = getRadiusStorage().getAccountingFieldsSum(where + TODAY, params,
                Radacct.acctinputoctets, Radacct.acctoutputoctets);
        // Adds the entries at positions 1 and 2 of the list returned for the two summed fields.
        statistics.setTodayTraffic(sums.get(1).add(sums.get(2)));
        return statistics;
    }
}
