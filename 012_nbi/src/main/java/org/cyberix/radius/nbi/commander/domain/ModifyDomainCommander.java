package org.cyberix.radius.nbi.commander.domain;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.Domain;
import org.cyberix.radius.nbi.object.DomainProperty;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Base of the commanders that create and edit a domain.
 */
public abstract class ModifyDomainCommander extends DomainCommander<NbiResponse> {

    /** ATTR_LIST as a map, empty when not given. */
    protected static Map<String, String> getParams(INbiRequest request) {
        Map<String, String> params = NbiParameterArray.toMap(request.getParam(NbiRequestKey.ATTR_LIST));
        return params == null ? new HashMap<>() : params;
    }

    /**
     * The checks that creating and editing share: names, type, time zone, region, account, the parent's
     * users_limit and a unique hotel_id. Null when all pass.
     */
    protected NbiResponse checkParams(Map<String, String> params, Domain parentDomain, String parent, String name, int edited)
            throws CyberixException {
        NbiResponse response = doGeneralChecks(params, parent, name);
        if (response != null) {
            return response;
        }
        ErrorCodeWith<Integer> usersLimit = getUsersLimitParam(params);
        if (!usersLimit.isSuccess()) {
            return (NbiResponse) usersLimit.getResponse();
        }
        if (usersLimit.getObject() != null) {
            response = checkParentUsersLimit(parentDomain, usersLimit.getObject());
            if (response.getCode() != ErrorCode.SUCCESS.getCode()) {
                return response;
            }
        }
        response = checkDomainHotelId(params.get(DomainProperty.hotel_id.name()), edited);
        return response.getCode() != ErrorCode.SUCCESS.getCode() ? response : null;
    }
}
