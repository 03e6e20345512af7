/*
 * Lists the tariffs matching NAME, CODE and DOMAIN for the caller and filters them by the
 * attributes of ATTR_LIST. It answers with each tariff converted to its form with BRAS attributes.
 */
package org.cyberix.radius.nbi.commander.tariff;

import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffIncludeBrasResponse;
import org.cyberix.radius.nbi.object.response.NbiSingleTariffWithBrasAttrs;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The tariffs of RetrieveTariffList with their BRAS attributes (RetrieveTariffListV2).
 */
@Component
@Lazy
public class RetrieveRadiusTariffListCommanderV2 extends TariffCommander<NbiCodeTariffIncludeBrasResponse> {

    @Override
    public NbiCodeTariffIncludeBrasResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        // A blank DOMAIN skips the check and is passed to the storage as given.
        if (domain != null && !domain.isBlank()) {
            checkDomain(domain, request, false);
        }
        NbiAttr[] attributes = request.getParam(NbiRequestKey.ATTR_LIST);
        // false leaves out user counts, where RetrieveRadiusTariffListCommanderV1 takes that flag
        // from COUNT_USERS.
        List<RadiusTariff> tariffs = filter(tariffStorage.getTariffs(request.getStringParam(NbiRequestKey.NAME, null),
                request.getStringParam(NbiRequestKey.CODE, null), domain, getRole(request), true, false, 0, 0), attributes);
        NbiCodeTariffIncludeBrasResponse response = new NbiCodeTariffIncludeBrasResponse();
        // Unlike RetrieveRadiusTariffListCommanderV1, no total count is set on this response.
        response.setTariff(toArray(tariffs, NbiSingleTariffWithBrasAttrs.class, NbiSingleTariffWithBrasAttrs[]::new));
        return response;
    }
}
