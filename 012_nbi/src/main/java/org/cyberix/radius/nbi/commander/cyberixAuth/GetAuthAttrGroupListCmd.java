/*
 * Answers GetAuthAttrGroupList with the group names that the auth service storage reports, sorted
 * before they are returned.
 */
package org.cyberix.radius.nbi.commander.cyberixAuth;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeNameResponse;
import org.cyberix.radius.nbi.object.response.NbiNameArray;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The attribute groups of the auth service (GetAuthAttrGroupList): one per *_attributes.xml file
 * of its configuration directory, sorted.
 */
@Component
@Lazy
public class GetAuthAttrGroupListCmd extends AuthCommander<NbiCodeNameResponse> {

    @Override
    public NbiCodeNameResponse handle(INbiRequest request) throws CyberixException {
        NbiCodeNameResponse response = new NbiCodeNameResponse();
        // The sort uses natural String order, which is case-sensitive, so "Zeta" comes before
        // "alpha".
        response.setResponse(new NbiNameArray(authServiceStorage.getAuthAttrGroupList().stream().sorted().toArray(String[]::new)));
        return response;
    }
}
