/*
 * Answers a statistic request with a time series. The action name, period, step, AP domain, client
 * type and NAS address are read through StatisticActionCommander helpers, and the action then
 * selects one RadiusStorage query that builds the response itself. An unknown action ends in the
 * exception from unknownAction.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.util.Date;
import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusTimeStatisticResponce;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A time series (one point per step) of the statistic ACTION over the period of STATISTIC_PARAMS:
 * TOTAL_ONLINE_USERS_TIME_STAT, TOTAL_CREATED_USERS_TIME_STAT, TOTAL_UPDATED_USERS_TIME_STAT,
 * TOTAL_SESSION_TIME_STAT, TOTAL_USER_RETURN_TIME_STAT, TOTAL_TRAFFIC_TIME_STAT.
 */
@Component
@Lazy
public class RetrieveTimeStatisticCmd extends StatisticActionCommander<NbiCodeRadiusTimeStatisticResponce> {

    @Override
    public NbiCodeRadiusTimeStatisticResponce handle(INbiRequest request) throws CyberixException {
        String action = getAction(request);
        Map<String, String> params = getParams(request);
        Date from = getDate(request, NbiRequestKey.TIME_START, params, "from");
        Date to = getDate(request, NbiRequestKey.TIME_END, params, "to");
        // The step is read from params for every action, and every branch passes it on.
        long step = getStep(params);
        String apDomain = getApDomain(request, params);
        StatisticCons.ClientType type = getClientType(params);
        String nasIp = getNasIp(params);
        RadiusStorage storage = getRadiusStorage();
        // Names match exactly. Any other value, including a different case, falls through to the
        // default branch.
        switch (action) {
            case "TOTAL_ONLINE_USERS_TIME_STAT":
                return storage.getTotalOnlineUsersTimeStat(from, to, step, apDomain, type, nasIp);
            case "TOTAL_CREATED_USERS_TIME_STAT":
                // The created and updated series share getTotalRadstatUsersTimeStat; this branch
                // passes false and the next one passes true.
                return storage.getTotalRadstatUsersTimeStat(from, to, step, apDomain, type, false, nasIp);
            case "TOTAL_UPDATED_USERS_TIME_STAT":
                return storage.getTotalRadstatUsersTimeStat(from, to, step, apDomain, type, true, nasIp);
            case "TOTAL_SESSION_TIME_STAT":
                return storage.getTotalSessionTimeStat(from, to, step, apDomain, type, nasIp);
            case "TOTAL_USER_RETURN_TIME_STAT":
                // This is the only branch that uses the return period, and like the other return
                // queries it does not filter by nasIp.
                return storage.getTotalUserReturnTimeStat2(from, to, step, apDomain, type, getReturnPeriod(params));
            case "TOTAL_TRAFFIC_TIME_STAT":
                // Unlike the single-value traffic actions, the whole traffic type is passed here
                // rather than its accounting field.
                return storage.getTotalTrafficTimeStat(from, to, step, apDomain, type, getTrafficType(params), nasIp);
            default:
                // If action were null, the string switch would already have thrown
                // NullPointerException.
                throw unknownAction(action);
        }
    }
}
