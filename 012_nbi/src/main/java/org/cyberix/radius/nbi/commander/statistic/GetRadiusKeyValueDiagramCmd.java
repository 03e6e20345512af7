/*
 * Answers a statistic request with a list of name/value pairs for a chart. The same inputs as the
 * single-value commander (period, AP domain, client type, NAS address) are read up front from the
 * request and params, and then the action string selects one RadiusStorage query that builds the
 * NbiGraphItemResponse itself. Six actions share one grouped users query and differ only in the
 * Radstat column. An unknown action ends in the exception from unknownAction.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.util.Date;
import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.storage.Radstat;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Name/value pairs of the statistic ACTION between TIME_START and TIME_END for the AP domain
 * DOMAIN: users updated in the period by device type, vendor, OS, browser, language or auth type,
 * how often users returned, and the AP domains with most sessions, traffic or returns.
 */
@Component
@Lazy
public class GetRadiusKeyValueDiagramCmd extends StatisticActionCommander<NbiGraphItemResponse> {

    @Override
    public NbiGraphItemResponse handle(INbiRequest request) throws CyberixException {
        // The inputs are gathered before dispatch for every action, even though the return-based
        // branches ignore nasIp.
        String action = getAction(request);
        Map<String, String> params = getParams(request);
        Date from = getDate(request, NbiRequestKey.TIME_START, params, "from");
        Date to = getDate(request, NbiRequestKey.TIME_END, params, "to");
        String apDomain = getApDomain(request, params);
        StatisticCons.ClientType type = getClientType(params);
        String nasIp = getNasIp(params);
        RadiusStorage storage = getRadiusStorage();
        switch (action) {
            case "TOTAL_UPDATED_USERS_BY_DEV_TYPE":
                // The six TOTAL_UPDATED_* actions call getRadstatUsersGroupBy with a different
                // Radstat column name and the same true flag. RetrieveTimeStatisticCmd passes
                // false to its Radstat query for the created-users action and true for the updated
                // one. To add a grouping, add a case here with its column.
                return storage.getRadstatUsersGroupBy(from, to, apDomain, type, Radstat.dev_type.name(), true, nasIp);
            case "TOTAL_UPDATED_USERS_BY_VENDOR":
                return storage.getRadstatUsersGroupBy(from, to, apDomain, type, Radstat.dev_vendor.name(), true, nasIp);
            case "TOTAL_UPDATED_USERS_BY_OS":
                return storage.getRadstatUsersGroupBy(from, to, apDomain, type, Radstat.dev_os.name(), true, nasIp);
            case "TOTAL_UPDATED_USERS_BY_BROWSER":
                return storage.getRadstatUsersGroupBy(from, to, apDomain, type, Radstat.dev_browser.name(), true, nasIp);
            case "TOTAL_UPDATED_USERS_BY_LANGUAGE":
                return storage.getRadstatUsersGroupBy(from, to, apDomain, type, Radstat.portal_lang.name(), true, nasIp);
            case "TOTAL_UPDATED_USER_BY_AUTH_TYPE":
                return storage.getRadstatUsersGroupBy(from, to, apDomain, type, Radstat.auth_type.name(), true, nasIp);
            case "USER_RETURN_COUNT_STAT":
                // Return statistics need the return period from params. This branch and
                // TOP_TOTAL_USER_RETURN_BY_APDOMAIN are the only ones that do not filter by nasIp.
                return storage.getUserReturnCountStat(from, to, apDomain, type, getReturnPeriod(params));
            case "TOP_TOTAL_SESSIONS_BY_APDOMAIN":
                // The top-by-domain branches still receive apDomain and pass it to storage along
                // with the other filters.
                return storage.getTopTotalSessionsByApdomain(from, to, apDomain, type, nasIp);
            case "TOP_TOTAL_SESSION_TRAFFIC_BY_APDOMAIN":
                // As in the traffic sum, the traffic type from params is turned into its
                // accounting field before the query.
                return storage.getSumValuesTopByApdomain(from, to, apDomain, type, getTrafficType(params).getAcctField(), nasIp);
            case "TOP_TOTAL_USER_RETURN_BY_APDOMAIN":
                return storage.getTopTotalUserReturnByApdomain(from, to, apDomain, type, getReturnPeriod(params));
            default:
                // Names are matched case-sensitively; any other value, including an empty string,
                // reaches this branch.
                throw unknownAction(action);
        }
    }
}
