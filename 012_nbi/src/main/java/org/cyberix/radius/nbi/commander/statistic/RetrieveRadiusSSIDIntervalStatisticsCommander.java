/*
 * Returns interval statistics for an SSID of one domain. The mandatory domain is checked first and
 * the INTERVAL length is then validated. RadiusStorage.getSSIDIntervalStats is called with the
 * SSID string, the checked domain, the interval and the period as Calendars. The resulting list
 * and its Long are wrapped in the response.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.response.ssidstats.NbiRadiusSSIDIntervalStatisticsItem;
import org.cyberix.radius.nbi.object.response.ssidstats.NbiRadiusSSIDIntervalStatisticsResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Statistics of the SSID of DOMAIN in INTERVAL-minute steps between TIME_START and TIME_END.
 */
@Component
@Lazy
public class RetrieveRadiusSSIDIntervalStatisticsCommander
        extends StatisticCommander<NbiRadiusSSIDIntervalStatisticsResponse> {

    @Override
    public NbiRadiusSSIDIntervalStatisticsResponse handle(INbiRequest request) throws CyberixException {
        // The domain check runs first, so a bad domain is reported before a bad interval.
        ErrorCodeWith<String> check = getMandatoryDomain(request, true);
        if (!check.isSuccess()) {
            return new NbiRadiusSSIDIntervalStatisticsResponse((NbiResponse) check.getResponse());
        }
        // INTERVAL must be a positive integer. A null, zero or negative value is answered with
        // INCORRECT_REQUEST_PARAM naming intervalLength, and no query is run.
        Integer interval = request.getParam(NbiRequestKey.INTERVAL);
        if (interval == null || interval <= 0) {
            return new NbiRadiusSSIDIntervalStatisticsResponse(
                    NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "intervalLength"));
        }
        // The SSID is read here as a plain string that may be null, whereas the other SSID
        // commanders read an NbiNameDomain.
        CyberixPair<List<NbiRadiusSSIDIntervalStatisticsItem>, Long> result = getRadiusStorage().getSSIDIntervalStats(
                request.getStringParam(NbiRequestKey.SSID, null), check.getObject(), interval,
                toCalendar(getMandatoryTime(request, NbiRequestKey.TIME_START)),
                toCalendar(getMandatoryTime(request, NbiRequestKey.TIME_END)));
        // The Long from the pair goes to the response alongside the item array.
        return new NbiRadiusSSIDIntervalStatisticsResponse(
                result.getParamOne().toArray(new NbiRadiusSSIDIntervalStatisticsItem[0]), result.getParamTwo());
    }
}
