/*
 * Requires a non-empty ATTR_LIST and checks that the object ID exists in a domain the caller may
 * use. It then posts every attribute together with the id to the EMS, and the reply is not read.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Has the EMS change the parameters (ATTR_LIST) of an object of the tree (ID).
 */
@Component
@Lazy
public class EditTreeObjectCommander extends EmsTreeObjectCmd<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        Integer id = request.getParam(INbiRequest.NbiRequestKey.ID, ErrorCode.INCORRECT_REQUEST_PARAM, Integer.class, "id", true);
        NbiParameterArray attrs = request.getParam(INbiRequest.NbiRequestKey.ATTR_LIST);
        // An empty list is rejected before the rights check, so it fails even for an unknown id.
        if (attrs == null || attrs.getParameter() == null || attrs.getParameter().length == 0) {
            return NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, NbiCons.PARAMS);
        }
        checkObject(request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE), id);
        Map<String, String[]> params = new HashMap<>();
        for (NbiParameter attr : attrs.getParameter()) {
            // A blank name, or the id parameter's own name, stops the whole request, so no
            // attribute can replace the target id.
            if (StringUtils.isBlank(attr.getName()) || NbiCons.ID_PARAM.equals(attr.getName())) {
                return NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, attr.getName());
            }
            // A null value is sent as an empty string, and a name given twice keeps its last
            // value.
            params.put(attr.getName(), new String[]{StringUtils.defaultString(attr.getValue())});
        }
        params.put(NbiCons.ID_PARAM, new String[]{id.toString()});
        httpSender.sendPost(NbiCons.EDIT_TREE_OBJECT, params);
        return new NbiResponse();
    }
}
