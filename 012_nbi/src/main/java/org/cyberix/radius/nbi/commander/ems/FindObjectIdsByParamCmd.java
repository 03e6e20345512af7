package org.cyberix.radius.nbi.commander.ems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiIntegerArrayResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.EmsTreeStorage;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The ids of the tree objects with a parameter (ATTR) of the value: a column of CYBERIX_MAIN_TREE
 * (ename, etype...) or else a property of CYBERIX_OBJ_PROP; only objects in the caller's domains.
 */
@Component
@Lazy
public class FindObjectIdsByParamCmd extends EmsTreeObjectCmd<NbiIntegerArrayResponse> {

    @Override
    public NbiIntegerArrayResponse handle(INbiRequest request) throws CyberixException {
        NbiParameter param = request.getParam(INbiRequest.NbiRequestKey.ATTR);
        if (param == null || StringUtils.isBlank(param.getName()) || param.getValue() == null) {
            return new NbiIntegerArrayResponse(NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, "parameter"));
        }
        boolean column = Arrays.stream(EmsTreeStorage.CYBERIX_MAIN_TREE.values())
                .anyMatch(c -> c.name().equalsIgnoreCase(param.getName().trim()));
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        List<Integer> ids = new ArrayList<>();
        for (Integer id : emsTreeStorage.getObjectIdsByParam(param.getName(), param.getValue(), column)) {
            try {
                checkDomain(role, emsTreeStorage.getDomainByTreeObjId(id));
                ids.add(id);
            } catch (CyberixException e) {
                // an object out of the caller's domains is left out
            }
        }
        NbiIntegerArrayResponse response = new NbiIntegerArrayResponse();
        response.setResponse(ids.toArray(new Integer[0]));
        return response;
    }
}
