/*
 * Walks the domain names of STRING_LIST in order and checks each against the caller's role. It
 * pairs each name with its time_zone parameter and returns the pairs as one parameter array.
 */
package org.cyberix.radius.nbi.commander.domain;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.DomainProperty;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.domains.NbiDomainsTimezoneResponse;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiStringList;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Временные зоны доменов списка STRING_LIST; первый недоступный домен прерывает запрос.
 */
@Component
@Lazy
public class RetrieveDomainsTimezoneCommander extends DomainCommander<NbiDomainsTimezoneResponse> {

    @Override
    public NbiDomainsTimezoneResponse handle(INbiRequest request) throws CyberixException {
        NbiStringList domains = request.getParam(NbiRequestKey.STRING_LIST);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        List<NbiParameter> result = new ArrayList<>();
        // A missing list, or a list with no strings, gives a successful response with an empty
        // array.
        if (domains != null && domains.getStr() != null) {
            for (String domain : domains.getStr()) {
                DomainR check = DomainUtils.checkDomainR(domain, role, true, true);
                // The first failing domain ends the loop, and its error alone is returned; the
                // pairs gathered so far are dropped.
                if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                    return new NbiDomainsTimezoneResponse(check.getResponse());
                }
                // There is one pair per list entry, in request order, so a name listed twice
                // appears twice; for ["a","b"] the result is [a=zone of a, b=zone of b].
                result.add(new NbiParameter(domain,
                        getDomainStorage().getDomainParam(check.getDomain(), DomainProperty.time_zone.name(), true)));
            }
        }
        return new NbiDomainsTimezoneResponse(new NbiParameterArray(result.toArray(new NbiParameter[0])));
    }
}
