/*
 * Clones a portal in a fixed order. It resolves the source portal for the caller, derives the new
 * name through getPortalName and checks the target domain. It then refuses a name already in use,
 * creates the new portal, and copies the property values of each Module and the tariff links from
 * the source id to the new id.
 */
package org.cyberix.radius.nbi.commander.portal;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Copies the portal PORTAL, with the values of its settings and its tariffs, to a new portal NEW_NAME
 * of the domain DOMAIN.
 */
@Component
@Lazy
public class ClonePortalCommander extends PortalCommander<NbiResponse> {

    /**
     * Tariff link access, taken once from the portal database when the bean is constructed and
     * reused for every request.
     */
    private final TariffLinksDao tariffCrud;

    @Autowired
    public ClonePortalCommander(PortalDatabase database) {
        this.tariffCrud = database.getTariffLinks();
    }

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = RequestInfo.getCurrent().getUserDetails();
        Portal source = getPortal(request, true, role);
        // NEW_NAME is wrapped in a fresh request under the PORTAL key, so the new name goes
        // through the same getPortalName handling as a source portal name.
        String name = getPortalName(new NbiRequestImpl(INbiRequest.NbiRequestKey.PORTAL,
                request.getStringParam(INbiRequest.NbiRequestKey.NEW_NAME, null)));
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, ErrorCode.INCORRECT_DOMAIN, "domain", true);
        // The target domain is checked for the caller before anything is created.
        DomainUtils.checkDomain(domain, role, false, true);
        // Checked before createPortal, so an existing name stops the clone before anything is
        // written.
        if (getPortalStorage().getPortalCrud().findByName(name) != null) {
            throw CyberixException.localized(ErrorCode.OBJECT_WITH_NAME_ALREADY_EXISTS, name);
        }
        Portal copy = getPortalStorage().createPortal(name, domain);
        // One read from the source and one write to the copy for each Module constant, in enum
        // order.
        for (Module module : Module.values()) {
            getPortalStorage().getPropertyCrud().setProperties(
                    getPortalStorage().getPropertyCrud().getProperties(module, source.getId()), copy.getId());
        }
        // The links read from the source id are set on the new portal's id.
        tariffCrud.setLinks(copy.getId(), tariffCrud.getLinks(source.getId()));
        return new NbiResponse();
    }
}
