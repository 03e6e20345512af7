/*
 * Returns one page of tariffs matching NAME, CODE and DOMAIN for the caller's role, narrowed in
 * memory by ATTR_LIST, each with its portals. A total count comes with it. The steps match the
 * list without portals, except that the narrowed list passes through tariffStorage.setPortalList
 * before it is converted.
 */
package org.cyberix.radius.nbi.commander.tariff;

import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffWithPortalsResponse;
import org.cyberix.radius.nbi.object.response.NbiSingleTariffWithPortals;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A page of the tariffs of RetrieveTariffListV3, each with the portals it is offered on (RetrieveTariffListV4).
 */
@Component
@Lazy
public class RetrieveRadiusTariffListCommanderV4 extends TariffCommander<NbiCodeTariffWithPortalsResponse> {

    @Override
    public NbiCodeTariffWithPortalsResponse handle(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(NbiRequestKey.NAME, null);
        String code = request.getStringParam(NbiRequestKey.CODE, null);
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        // Only a non-blank DOMAIN is checked against the caller's domains; a refusal throws before
        // storage is queried.
        if (domain != null && !domain.isBlank()) {
            checkDomain(domain, request, false);
        }
        // An absent COUNT or PAGE counts as 0 through getInt; the offset is PAGE times COUNT, e.g.
        // PAGE 3 with COUNT 10 gives offset 30.
        int count = getInt(request, NbiRequestKey.COUNT);
        NbiAttr[] attributes = request.getParam(NbiRequestKey.ATTR_LIST);
        List<RadiusTariff> tariffs = filter(tariffStorage.getTariffs(name, code, domain, getRole(request), true,
                Boolean.TRUE.equals(request.getParam(NbiRequestKey.COUNT_USERS)), getInt(request, NbiRequestKey.PAGE) * count, count),
                attributes);
        NbiCodeTariffWithPortalsResponse response = new NbiCodeTariffWithPortalsResponse();
        // Portals are attached after attribute filtering, so only the tariffs that will be
        // returned are looked up.
        response.setTariff(toArray(tariffStorage.setPortalList(tariffs), NbiSingleTariffWithPortals.class, NbiSingleTariffWithPortals[]::new));
        // The total ignores ATTR_LIST and the page bounds; it counts by name, code, domain and
        // role.
        response.setTotalCount(tariffStorage.getTariffsSize(name, code, domain, getRole(request)));
        return response;
    }
}
