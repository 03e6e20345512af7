/*
 * Answers GetAuthAttrList for a single attribute group. The group name must be one that the
 * storage lists, and that group's attributes are returned sorted by name.
 */
package org.cyberix.radius.nbi.commander.cyberixAuth;

import java.util.Comparator;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.authService.NbiAuthAttrArrayResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The attributes of the attribute group AUTH_ATTR_GROUP of the auth service, sorted by name
 * (GetAuthAttrList, GetAuthAttrListV2).
 */
@Component
@Lazy
public class GetAuthAttrListCmd extends AuthCommander<NbiAuthAttrArrayResponse> {

    @Override
    public NbiAuthAttrArrayResponse handle(INbiRequest request) throws CyberixException {
        // AUTH_ATTR_GROUP is mandatory; without it the call fails with PARAM_NOT_SPECIFIED.
        String group = request.getStringParam(INbiRequest.NbiRequestKey.AUTH_ATTR_GROUP, ErrorCode.PARAM_NOT_SPECIFIED, null, true);
        // Only names from the group list are accepted, compared exactly and case-sensitively, so
        // an unknown group fails with INCORRECT_REQUEST_PARAM before it reaches
        // getAuthAttrByGroup.
        if (!authServiceStorage.getAuthAttrGroupList().contains(group)) {
            throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, group);
        }
        NbiAuthAttrArrayResponse response = new NbiAuthAttrArrayResponse();
        // Sorted by attribute name in case-sensitive String order and copied into an array for the
        // response.
        response.setAttr(authServiceStorage.getAuthAttrByGroup(group).stream()
                .sorted(Comparator.comparing(RadiusAttr::getName)).toArray(RadiusAttr[]::new));
        return response;
    }
}
