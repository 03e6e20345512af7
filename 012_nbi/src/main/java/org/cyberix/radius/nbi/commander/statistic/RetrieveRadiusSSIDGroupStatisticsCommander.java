/*
 * Returns statistics per SSID of one domain. After the mandatory domain check,
 * RadiusStorage.getSSIDGroupStats is called with the checked domain and the period as Dates. The
 * pair it returns is split into the item array and an Integer, both of which go into the response.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.util.Date;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.response.ssidstats.NbiRadiusSSIDStatisticsItem;
import org.cyberix.radius.nbi.object.response.ssidstats.NbiRadiusSSIDStatisticsResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Statistics of each SSID of DOMAIN between TIME_START and TIME_END, with a summary item last.
 */
@Component
@Lazy
public class RetrieveRadiusSSIDGroupStatisticsCommander extends StatisticCommander<NbiRadiusSSIDStatisticsResponse> {

    @Override
    public NbiRadiusSSIDStatisticsResponse handle(INbiRequest request) throws CyberixException {
        // A failed domain check returns its error response without a query.
        ErrorCodeWith<String> check = getMandatoryDomain(request, true);
        if (!check.isSuccess()) {
            return new NbiRadiusSSIDStatisticsResponse((NbiResponse) check.getResponse());
        }
        // Both times are mandatory Instants, converted to Date for storage.
        CyberixPair<List<NbiRadiusSSIDStatisticsItem>, Integer> result = getRadiusStorage().getSSIDGroupStats(check.getObject(),
                Date.from(getMandatoryTime(request, NbiRequestKey.TIME_START)),
                Date.from(getMandatoryTime(request, NbiRequestKey.TIME_END)));
        // The list becomes an array in storage order, and the pair's Integer is passed unchanged
        // as the second constructor argument.
        return new NbiRadiusSSIDStatisticsResponse(result.getParamOne().toArray(new NbiRadiusSSIDStatisticsItem[0]),
                result.getParamTwo());
    }
}
