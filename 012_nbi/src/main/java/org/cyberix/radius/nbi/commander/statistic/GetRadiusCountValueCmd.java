/*
 * Answers a statistic request with one value. The action name, period, AP domain, client type and
 * NAS address are read from the request through StatisticActionCommander helpers, and the action
 * then picks one RadiusStorage query. Two actions wrap a raw storage number in an
 * NbiDoubleValueResponse here; the other seven return the response the storage builds. Any other
 * action name ends in the exception from unknownAction.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.util.Date;
import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.object.response.statistic.NbiDoubleValueResponse;
import org.cyberix.radius.nbi.storage.RadiusDBConstants;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * One number of the statistic ACTION between TIME_START and TIME_END for the AP domain DOMAIN:
 * unique users, returned users and MACs, total and average traffic, average session time per
 * day, visits, returns and returns per day.
 */
@Component
@Lazy
public class GetRadiusCountValueCmd extends StatisticActionCommander<NbiDoubleValueResponse> {

    @Override
    public NbiDoubleValueResponse handle(INbiRequest request) throws CyberixException {
        // Every input is read up front for every action, whether or not the chosen branch uses it.
        // nasIp, for instance, is not passed by the three return-count actions.
        String action = getAction(request);
        Map<String, String> params = getParams(request);
        // Each date is looked up by a request key and by a param name ("from" or "to"), and both
        // are handed to getDate together.
        Date from = getDate(request, NbiRequestKey.TIME_START, params, "from");
        Date to = getDate(request, NbiRequestKey.TIME_END, params, "to");
        String apDomain = getApDomain(request, params);
        StatisticCons.ClientType type = getClientType(params);
        String nasIp = getNasIp(params);
        RadiusStorage storage = getRadiusStorage();
        switch (action) {
            case "TOTAL_UNIQUE_USERS_AT_RADACCT":
                // The storage count is wrapped here, while most other branches get a finished
                // response from storage.
                return new NbiDoubleValueResponse(storage.getTotalUniqueUsersAtRadacct(from, to, apDomain, type, nasIp));
            case "UNIQUE_MACS_AT_RADACCT":
                return new NbiDoubleValueResponse(storage.getUniqueMacsAtRadacct(from, to, apDomain, type, nasIp));
            case "TOTAL_UNIQUE_USERS_RETURNED":
                // Return counts take the return period from params. Of the four return-period
                // branches, only this one also filters by nasIp.
                return storage.getTotalUniqueUsersReturned(from, to, apDomain, type, getReturnPeriod(params), nasIp);
            case "TOTAL_TRAFFIC":
                // The traffic type from params supplies, through getAcctField, the accounting
                // field that is summed.
                return storage.getSummValue(from, to, apDomain, type, getTrafficType(params).getAcctField(), nasIp);
            case "AVERAGE_USER_TRAFFIC_PER_DAY":
                return storage.getAverageUserValuePerDay(from, to, apDomain, type, getTrafficType(params).getAcctField(), nasIp);
            case "AVERAGE_USER_TIME_PER_DAY":
                // Session time uses the same per-day averaging as traffic, but with the
                // acctsessiontime column fixed instead of a field chosen in params.
                return storage.getAverageUserValuePerDay(from, to, apDomain, type,
                        RadiusDBConstants.Radacct.acctsessiontime.name(), nasIp);
            case "TOTAL_USER_MAYBE_RETURN":
                return storage.getTotalUserMaybeReturn(from, to, apDomain, type, getReturnPeriod(params));
            case "TOTAL_USER_RETURN":
                return storage.getTotalUserReturn(from, to, apDomain, type, getReturnPeriod(params));
            case "AVERAGE_USER_RETURN_PER_DAY":
                return storage.getAverageUserReturnPerDay(from, to, apDomain, type, getReturnPeriod(params));
            // The string switch matches names exactly, so a lower-case spelling lands here. A null
            // action would already throw NullPointerException at the switch.
            default:
                throw unknownAction(action);
        }
    }
}
