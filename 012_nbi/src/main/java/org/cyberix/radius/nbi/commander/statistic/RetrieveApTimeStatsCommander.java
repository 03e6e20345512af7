/*
 * Returns accounting totals per access point of a domain. After the mandatory domain check, a
 * date-range accounting filter is built from the two mandatory times and, if an SSID name is
 * given, extended with an SSID filter. RadiusStorage.makeApAcctStats then groups the totals by NAS
 * address and access point id, and each group becomes one NbiApStatistics in the returned array.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.util.Date;
import java.util.Map;

import org.cyberix.radius.nbi.db.SqlFilter;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.statistic.NbiApStatistics;
import org.cyberix.radius.nbi.object.response.statistic.NbiApStatisticsResponse;
import org.cyberix.radius.nbi.object.statistics.AcctApKey;
import org.cyberix.radius.nbi.object.statistics.AcctStats;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Accounting totals of each access point (NAS address and access point id) of the access point domain
 * DOMAIN between TIME_START and TIME_END, optionally of one SSID.
 */
@Component
@Lazy
public class RetrieveApTimeStatsCommander extends StatisticCommander<NbiApStatisticsResponse> {

    @Override
    public NbiApStatisticsResponse handle(INbiRequest request) throws CyberixException {
        // A failed domain check returns its error response before any filter is built.
        ErrorCodeWith<String> check = getMandatoryDomain(request, true);
        if (!check.isSuccess()) {
            return new NbiApStatisticsResponse((NbiResponse) check.getResponse());
        }
        // Both times are mandatory and are converted from Instant to Date for the filter.
        SqlFilter filter = getRadiusStorage().makeDateRangeAcctFilter(
                Date.from(getMandatoryTime(request, NbiRequestKey.TIME_START)),
                Date.from(getMandatoryTime(request, NbiRequestKey.TIME_END)));
        NbiNameDomain ssid = request.getParam(NbiRequestKey.SSID);
        // The SSID filter is added only when the SSID param and its name are both present;
        // otherwise every SSID is counted.
        if (ssid != null && ssid.getName() != null) {
            filter.put(getRadiusStorage().makeSsidAcctFilter(ssid));
        }
        // The checked domain from the check result is used here, not the raw request string.
        Map<AcctApKey, AcctStats> stats = getRadiusStorage().makeApAcctStats(check.getObject(), filter);
        // Each map entry becomes one item holding the key's IP and AP id and the value's totals.
        // The array order follows the iteration order of the map that storage returns.
        return new NbiApStatisticsResponse(stats.entrySet().stream()
                .map(e -> new NbiApStatistics(e.getKey().getIp(), e.getKey().getApId(), e.getValue()))
                .toArray(NbiApStatistics[]::new));
    }
}
