/*
 * Collects the tariffs a portal offers for subclasses. It checks each requested domain against the
 * caller, resolves the portal name to its linked tariff codes and asks the tariff storage for the
 * matching tariffs. It then fills in their parameters and portal lists.
 */
package org.cyberix.radius.nbi.commander.tariff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the tariff lists of a portal: the tariffs linked to PORTAL (with no PORTAL every tariff),
 * of DOMAINS or else of the caller's domains, with the portals they are offered on.
 */
public abstract class PortalTariffCommander<T extends IResponse> extends TariffCommander<T> {
    @Autowired
    private PortalDatabase portalDatabase;

    protected List<RadiusTariff> getPortalTariffs(INbiRequest request) throws CyberixException {
        String portalName = request.getStringParam(NbiRequestKey.PORTAL, null);
        String[] domainArray = request.getParam(NbiRequestKey.DOMAINS);
        List<String> domains = domainArray == null ? new ArrayList<>() : Arrays.asList(domainArray);
        // Every listed domain is checked before any lookup; no DOMAINS leaves the list empty.
        for (String domain : domains) {
            checkDomain(domain, request, false);
        }
        // An empty code list reaches the storage as "no portal filter" when no PORTAL is named.
        List<String> codes = new ArrayList<>();
        if (portalName != null && !portalName.isBlank()) {
            Portal portal = portalDatabase.getPortals().findByName(portalName);
            if (portal == null) {
                throw CyberixException.localized(ErrorCode.NO_PORTAL_WITH_NAME, portalName);
            }
            codes = portalDatabase.getTariffLinks().getLinks(portal.getId()).stream().map(TariffLink::getCode)
                    .collect(Collectors.toList());
            // A portal with no linked tariffs must return here, because passing its empty code
            // list on would read as no filter and list every tariff.
            if (codes.isEmpty()) {
                return new ArrayList<>();
            }
        }
        // Parameters and portal lists are added after the query, and the list that setPortalList
        // returns is the result.
        List<RadiusTariff> tariffs = unwrap(tariffStorage.getTariffsForPortal(codes, domains, getRole(request)));
        tariffStorage.setTariffParams(tariffs);
        return tariffStorage.setPortalList(tariffs);
    }
}
