package org.cyberix.radius.nbi.commander.tariff;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffWithPortalsResponse;
import org.cyberix.radius.nbi.object.response.NbiSingleTariffWithPortals;
import org.cyberix.radius.nbi.object.tariff.TariffType;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * COUNT tariffs after SKIP (all for COUNT 0) of one kind (TYPE Portal, else BRAS) whose name matches NAME, of DOMAIN and its subdomains or else of the caller's domains, with their portals and the number of all that match (RetrieveRadiusTariffListByType).
 */
@Component
@Lazy
public class RetrieveRadiusTariffListByTypeCmd extends TariffCommander<NbiCodeTariffWithPortalsResponse> {

    @Override
    public NbiCodeTariffWithPortalsResponse handle(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(NbiRequestKey.NAME, null);
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        if (domain != null && !domain.isBlank()) {
            checkDomain(domain, request, false);
        }
        TariffType type = getType(request);
        NbiCodeTariffWithPortalsResponse response = new NbiCodeTariffWithPortalsResponse();
        response.setTariff(toArray(tariffStorage.setPortalList(unwrap(tariffStorage.getTariffsByType(name, domain, getRole(request), type,
                getInt(request, NbiRequestKey.SKIP), getInt(request, NbiRequestKey.COUNT)))),
                NbiSingleTariffWithPortals.class, NbiSingleTariffWithPortals[]::new));
        response.setTotalCount(unwrap(tariffStorage.getTariffsTotalByType(name, domain, getRole(request), type)));
        return response;
    }
}
