/*
 * For every setting name the config manager lists, reads the portal's properties for that
 * setting's module and picks out the setting's property. Each value is rendered as JSON text, and
 * the results are returned with the portal's name and domain.
 */
package org.cyberix.radius.nbi.commander.portal;

import org.cyberix.portal.core.Portal;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.portal.NbiPortalPropertiesResponse;
import org.cyberix.radius.nbi.service.elvis.data.portals.PortalEditProperties;
import org.cyberix.radius.nbi.service.portal.PortalConfigManager;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.json.JSONObject;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The portal PORTAL with the values of its settings (JSON text; the module's default where the portal
 * has none of its own).
 */
@Component
@Lazy
public class GetPortalParamsCommander extends PortalCommander<NbiPortalPropertiesResponse> {

    @Override
    public NbiPortalPropertiesResponse handle(INbiRequest request) throws CyberixException {
        Portal portal = getPortal(request, true, RequestInfo.getCurrent().getUserDetails());
        PortalConfigManager config = getPortalStorage().getPortalConfigManager();
        NbiEntryDescr[] params = config.getAvailableParams();
        // The result has one entry per available setting, in the order getAvailableParams returns
        // them.
        NbiParameter[] values = new NbiParameter[params.length];
        for (int i = 0; i < params.length; i++) {
            String param = params[i].getEntry();
            // The module's properties are fetched again for each setting, so settings that share a
            // module cause repeated getProperties calls.
            Object value = getPortalStorage().getPropertyCrud().getProperties(config.getModule(param), portal.getId())
                    .get(config.getProperty(param));
            // valueToString renders null as "null", quotes strings and leaves numbers bare (5
            // gives "5"). That is the same JSON text the EditPortalParams parser accepts back.
            values[i] = new NbiParameter(param, JSONObject.valueToString(value));
        }
        NbiPortalPropertiesResponse response = new NbiPortalPropertiesResponse();
        response.setName(portal.getName());
        response.setDomain(portal.getScope().toDomainString());
        response.setProperties(new PortalEditProperties(values));
        return response;
    }
}
