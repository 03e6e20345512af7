package org.cyberix.radius.nbi.commander.tariff;

import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffResponse;
import org.cyberix.radius.nbi.object.response.NbiSingleTariff;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The tariffs (RetrieveTariffList) whose name and code match NAME and CODE (LIKE patterns), of DOMAIN and its subdomains or else of the caller's domains, that hold the attributes of ATTR_LIST; with user counts when COUNT_USERS.
 */
@Component
@Lazy
public class RetrieveRadiusTariffListCommanderV1 extends TariffCommander<NbiCodeTariffResponse> {

    @Override
    public NbiCodeTariffResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        if (domain != null && !domain.isBlank()) {
            checkDomain(domain, request, false);
        }
        NbiAttr[] attributes = request.getParam(NbiRequestKey.ATTR_LIST);
        List<RadiusTariff> tariffs = filter(tariffStorage.getTariffs(request.getStringParam(NbiRequestKey.NAME, null),
                request.getStringParam(NbiRequestKey.CODE, null), domain, getRole(request), true,
                Boolean.TRUE.equals(request.getParam(NbiRequestKey.COUNT_USERS)), 0, 0), attributes);
        NbiCodeTariffResponse response = new NbiCodeTariffResponse();
        response.setTariff(toArray(tariffs, NbiSingleTariff.class, NbiSingleTariff[]::new));
        response.setTotalCount(tariffs.size());
        return response;
    }
}
