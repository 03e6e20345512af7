/*
 * Takes the code from the ID entry of ATTR_LIST, posts it to the EMS under the id parameter name
 * and returns the reply unmarshalled into GetAddressesListResponse.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ems.xml.kladr.GetAddressesListResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Has the EMS list the addresses of a KLADR code, given in ATTR_LIST as the pair ID.
 */
@Component
@Lazy
public class GetAddressesListByKladrCmd extends EmsTreeObjectCmd<GetAddressesListResponse> {

    @Override
    public GetAddressesListResponse handle(INbiRequest request) throws CyberixException {
        NbiParameterArray attrs = request.getParam(INbiRequest.NbiRequestKey.ATTR_LIST);
        // A missing ATTR_LIST yields no code. Otherwise only the entry named "ID" is used, and
        // other entries are ignored.
        String code = attrs == null ? null : NbiParameterArray.toMap(attrs).get("ID");
        // A missing, empty or blank code is rejected before anything is sent.
        if (StringUtils.isBlank(code)) {
            return new GetAddressesListResponse(NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, "ID"));
        }
        Map<String, String[]> params = new HashMap<>();
        params.put(NbiCons.ID_PARAM, new String[]{code});
        // An unreadable reply becomes a SystemErrorException from the base class.
        return sendPost(NbiCons.getAddressesListByKladr, params, GetAddressesListResponse.class);
    }
}
