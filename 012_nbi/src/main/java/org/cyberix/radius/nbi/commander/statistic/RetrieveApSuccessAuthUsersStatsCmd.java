/*
 * Returns a time series of the users who authenticated successfully in an AP domain, split by auth
 * type. The period, step, domain and client type come from the statistic params. The storage
 * result is then repackaged into an NbiCodeAuthMethodsStatisticsResponse.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusTimeStatisticResponce;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The users who authenticated in the AP domain (ap_domain) per auth type, one point per step
 * between from and to of STATISTIC_PARAMS.
 */
@Component
@Lazy
public class RetrieveApSuccessAuthUsersStatsCmd extends StatisticActionCommander<NbiCodeAuthMethodsStatisticsResponse> {

    @Override
    public NbiCodeAuthMethodsStatisticsResponse handle(INbiRequest request) throws CyberixException {
        Map<String, String> params = getParams(request);
        // No action name and no nasIp are read here. The final true is fixed for this command.
        NbiCodeRadiusTimeStatisticResponce stat = getRadiusStorage().getTotalAuthTypeTimeStat(
                getDate(request, NbiRequestKey.TIME_START, params, "from"),
                getDate(request, NbiRequestKey.TIME_END, params, "to"), getStep(params),
                getApDomain(request, params), getClientType(params), true);
        // The copying constructor takes only code and detail. Without the setResponse call that
        // follows, the statistic array would be lost and the payload would stay null.
        NbiCodeAuthMethodsStatisticsResponse response = new NbiCodeAuthMethodsStatisticsResponse(stat);
        response.setResponse(stat.getResponse());
        return response;
    }
}
