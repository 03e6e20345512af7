/*
 * Returns accounting totals per NAS. The domain is checked without its optional leading dot. The
 * NAS list is then selected by a nested-domain clause built from the raw DOMAIN, and one
 * NasStatistics per NAS is created holding only its address. Three RadiusStorage fill calls add
 * the totals, unique MACs and unique accounts in place over the same period and SSID before the
 * list is returned as an array.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNasStatisticsResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.object.statistics.NasStatistics;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Accounting totals of each NAS of DOMAIN (a leading dot adds the subdomains) between TIME_START and
 * TIME_END, optionally of one SSID.
 */
@Component
@Lazy
public class RetrieveNasTimeStatisticsCommander extends StatisticCommander<NbiCodeNasStatisticsResponse> {

    @Override
    public NbiCodeNasStatisticsResponse handle(INbiRequest request) throws CyberixException {
        // The original request keeps any leading dot, because the dot is needed again for the NAS
        // selection.
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        // The check runs on a new request carrying only the dot-stripped domain and the client
        // role. For example, ".a.b" is checked as "a.b".
        INbiRequest check = new org.cyberix.radius.nbi.object.request.NbiRequestImpl(NbiRequestKey.DOMAIN,
                domain != null && domain.startsWith(".") ? domain.substring(1) : domain)
                .appendParam(NbiRequestKey.CLIENT_ROLE, request.getParam(NbiRequestKey.CLIENT_ROLE));
        ErrorCodeWith<String> checked = getMandatoryDomain(check, true);
        if (!checked.isSuccess()) {
            return new NbiCodeNasStatisticsResponse((NbiResponse) checked.getResponse());
        }
        // Calendar values are needed here, because the fill methods take Calendar rather than
        // Date.
        Calendar start = toCalendar(getMandatoryTime(request, NbiRequestKey.TIME_START));
        Calendar end = toCalendar(getMandatoryTime(request, NbiRequestKey.TIME_END));
        NbiNameDomain ssid = request.getParam(NbiRequestKey.SSID);
        List<NasStatistics> statistics = new ArrayList<>();
        // The raw domain, with its dot kept, goes to getNestedDomainClause, which builds the
        // clause used to select the NAS entries.
        for (NbiNas nas : getRadiusStorage().getNasList(DomainUtils.getNestedDomainClause(domain, null))) {
            // Each item starts with only the NAS address, and the fill calls below complete it.
            NasStatistics item = new NasStatistics();
            item.setIpAddress(nas.getIp());
            statistics.add(item);
        }
        // All three fill calls work on the same list with the same period and SSID, and each adds
        // its own figures to the existing items.
        getRadiusStorage().fillNasStatistics(statistics, start, end, ssid);
        getRadiusStorage().fillUniqueMAC4NAS(statistics, start, end, ssid);
        getRadiusStorage().fillUniqueAccount4NAS(statistics, start, end, ssid);
        return new NbiCodeNasStatisticsResponse(statistics.toArray(new NasStatistics[0]));
    }
}
