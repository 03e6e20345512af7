/*
 * Returns traffic, MAC and login figures per SSID type for one domain. After the mandatory domain
 * check, the response is built entirely by RadiusStorage.getDomainStatBySSIDType.
 */
package org.cyberix.radius.nbi.commander.statistic;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.response.domainTraffic.NbiDomainSsidTypeStatisticResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Traffic, MACs and logins of each SSID type of the access point domain DOMAIN between TIME_START and
 * TIME_END.
 */
@Component
@Lazy
public class RetrieveDomainSsidTypeStatisticCmd extends StatisticCommander<NbiDomainSsidTypeStatisticResponse> {

    @Override
    public NbiDomainSsidTypeStatisticResponse handle(INbiRequest request) throws CyberixException {
        // A failed domain check is wrapped and returned without querying storage.
        ErrorCodeWith<String> check = getMandatoryDomain(request, true);
        if (!check.isSuccess()) {
            return new NbiDomainSsidTypeStatisticResponse((NbiResponse) check.getResponse());
        }
        // The mandatory Instants go to storage unconverted, unlike the Date conversions in the
        // sibling commanders, and storage returns the finished response.
        return getRadiusStorage().getDomainStatBySSIDType(check.getObject(),
                getMandatoryTime(request, NbiRequestKey.TIME_START), getMandatoryTime(request, NbiRequestKey.TIME_END));
    }
}
