/*
 * Resolves the requested portal for the caller, then turns each tariff link of that portal, in the
 * order the DAO returns them, into an entry of tariff code and display name.
 */
package org.cyberix.radius.nbi.commander.portal;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeEntryDescrResponse;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The tariffs of the portal PORTAL in their order: each tariff code with the title the portal shows.
 */
@Component("RetrievePortalTariffList")
@Lazy
public class RetrievePortalTariffListCommander extends PortalCommander<NbiCodeEntryDescrResponse> {

    /**
     * The DAO is taken from PortalDatabase once, at construction, and is shared by all requests to
     * this bean.
     */
    private final TariffLinksDao tariffCrud;

    @Autowired
    public RetrievePortalTariffListCommander(PortalDatabase database) {
        this.tariffCrud = database.getTariffLinks();
    }

    @Override
    public NbiCodeEntryDescrResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = RequestInfo.getCurrent().getUserDetails();
        // The portal is resolved with the caller's details before any tariff is read, so a refusal
        // there means no links are loaded.
        Portal portal = getPortal(request, true, role);
        // The link code becomes the entry and the link's display name becomes its description.
        return new NbiCodeEntryDescrResponse(tariffCrud.getLinks(portal.getId()).stream().map(link -> {
            NbiEntryDescr entry = new NbiEntryDescr();
            entry.setEntry(link.getCode());
            entry.setDescr(link.getDisplayName());
            return entry;
        }).toArray(NbiEntryDescr[]::new));
    }
}
