/*
 * Parses each requested portal setting as JSON, groups the values by the module the config manager
 * assigns to each setting name, and then writes one Values batch per module for the portal. Every
 * name and value is checked inside the loop before the first write, so a refused entry throws
 * while nothing has been stored yet.
 */
package org.cyberix.radius.nbi.commander.portal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.elvis.data.portals.PortalEditProperties;
import org.cyberix.radius.nbi.service.portal.PortalConfigManager;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Stores the settings of PORTAL_PROPS (each an available setting with a JSON value) as the portal
 * PORTAL's own; nothing is stored when one of them is refused.
 */
@Component
@Lazy
public class EditPortalParamsCommander extends PortalCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        Portal portal = getPortal(request, true, RequestInfo.getCurrent().getUserDetails());
        PortalEditProperties properties = request.getParam(INbiRequest.NbiRequestKey.PORTAL_PROPS);
        // A missing holder, a null array and an empty array are all refused alike, so an update
        // always carries at least one setting.
        if (properties == null || properties.getParameter() == null || properties.getParameter().length == 0) {
            throw CyberixException.localized(ErrorCode.NO_PORTAL_PARAMS_IN_UPDATE_REQUEST);
        }
        PortalConfigManager config = getPortalStorage().getPortalConfigManager();
        // LinkedHashMap keeps the modules in the order their first setting appears, so the
        // per-module writes follow the request order.
        Map<Module, Map<String, Object>> modules = new LinkedHashMap<>();
        for (NbiParameter parameter : properties.getParameter()) {
            // The null check comes first so that isAvailable is never asked about a null name.
            if (parameter.getName() == null || !config.isAvailable(parameter.getName())) {
                throw CyberixException.localized(ErrorCode.INCORRECT_PORTAL_PARAMETER_NAME_IN_REQUEST, parameter.getName());
            }
            Object value;
            try {
                // nextValue reads one JSON value: "42" gives an Integer and "true" a Boolean. A
                // null value becomes the text "null" through String.valueOf and parses to
                // JSONObject.NULL.
                value = new JSONTokener(String.valueOf(parameter.getValue())).nextValue();
            } catch (JSONException e) {
                throw CyberixException.localized(ErrorCode.INCORRECT_ATTR_VALUE, parameter.getValue(), parameter.getName());
            }
            // JSONObject.NULL is stored as a Java null. When a setting name repeats, the later
            // value replaces the earlier one in the module's map.
            modules.computeIfAbsent(config.getModule(parameter.getName()), module -> new LinkedHashMap<>())
                    .put(config.getProperty(parameter.getName()), JSONObject.NULL.equals(value) ? null : value);
        }
        modules.forEach((module, values) -> getPortalStorage().getPropertyCrud().setProperties(new Values(module, values), portal.getId()));
        return new NbiResponse();
    }
}
