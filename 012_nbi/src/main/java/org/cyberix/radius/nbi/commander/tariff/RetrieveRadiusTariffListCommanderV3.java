/*
 * Returns one page of tariffs matching NAME, CODE and DOMAIN for the caller's role, narrowed by
 * ATTR_LIST, plus a total count. The storage query fetches the page. Then filter drops, in memory,
 * tariffs lacking a requested attribute or value. Each survivor is converted into its
 * single-tariff response form.
 */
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
 * A page (COUNT tariffs, zero-based PAGE) of the tariffs of RetrieveTariffList, with the number of all tariffs that match NAME, CODE and DOMAIN (RetrieveTariffListV3).
 */
@Component
@Lazy
public class RetrieveRadiusTariffListCommanderV3 extends TariffCommander<NbiCodeTariffResponse> {

    @Override
    public NbiCodeTariffResponse handle(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(NbiRequestKey.NAME, null);
        String code = request.getStringParam(NbiRequestKey.CODE, null);
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        // A blank or absent DOMAIN skips the rights check and reaches storage as given; a
        // non-blank one must pass checkDomain or the request fails before any query.
        if (domain != null && !domain.isBlank()) {
            checkDomain(domain, request, false);
        }
        // getInt yields 0 for an absent COUNT or PAGE, so the offset below is PAGE times COUNT,
        // e.g. PAGE 2 and COUNT 20 start at tariff 40.
        int count = getInt(request, NbiRequestKey.COUNT);
        NbiAttr[] attributes = request.getParam(NbiRequestKey.ATTR_LIST);
        List<RadiusTariff> tariffs = filter(tariffStorage.getTariffs(name, code, domain, getRole(request), true,
                Boolean.TRUE.equals(request.getParam(NbiRequestKey.COUNT_USERS)), getInt(request, NbiRequestKey.PAGE) * count, count),
                attributes);
        NbiCodeTariffResponse response = new NbiCodeTariffResponse();
        response.setTariff(toArray(tariffs, NbiSingleTariff.class, NbiSingleTariff[]::new));
        // The total is computed from name, code, domain and role only, without the ATTR_LIST
        // narrowing applied to the page.
        response.setTotalCount(tariffStorage.getTariffsSize(name, code, domain, getRole(request)));
        return response;
    }
}
