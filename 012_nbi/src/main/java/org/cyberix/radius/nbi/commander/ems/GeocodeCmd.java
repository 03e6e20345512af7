/*
 * Copies the address parts of ATTR_LIST into post parameters and rejects any name outside a fixed
 * set or any blank value. It returns the EMS reply unmarshalled into GeocodeResponse.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ems.xml.GeocodeResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Has the EMS find the coordinates of an address given whole (geocode) or in parts (country, area,
 * district, locality, street, house) in ATTR_LIST.
 */
@Component
@Lazy
public class GeocodeCmd extends EmsTreeObjectCmd<GeocodeResponse> {

    /**
     * The allowed names are the whole-address key plus six address parts, matched exactly, case
     * included.
     */
    private static final Set<String> ADDRESS_PARTS = Set.of(NbiCons.GEOCODE, "country", "area", "district", "locality", "street", "house");

    @Override
    public GeocodeResponse handle(INbiRequest request) throws CyberixException {
        NbiParameterArray attrs = request.getParam(INbiRequest.NbiRequestKey.ATTR_LIST);
        if (attrs == null || attrs.getParameter() == null || attrs.getParameter().length == 0) {
            // An absent or empty list is reported as a missing geocode parameter.
            return new GeocodeResponse(NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, NbiCons.GEOCODE));
        }
        Map<String, String[]> params = new HashMap<>();
        for (NbiParameter attr : attrs.getParameter()) {
            // The first bad entry ends the request with its name=value pair in the error, and
            // nothing is sent.
            if (!ADDRESS_PARTS.contains(attr.getName()) || StringUtils.isBlank(attr.getValue())) {
                return new GeocodeResponse(NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, attr.getName() + "=" + attr.getValue()));
            }
            // A name given twice keeps its last value.
            params.put(attr.getName(), new String[]{attr.getValue()});
        }
        // An unreadable reply is raised by the base class as a SystemErrorException naming the
        // action.
        return sendPost(NbiCons.GEOCODE, params, GeocodeResponse.class);
    }
}
