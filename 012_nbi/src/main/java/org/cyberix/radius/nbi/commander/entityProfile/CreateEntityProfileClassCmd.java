package org.cyberix.radius.nbi.commander.entityProfile;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Adds a class to an entity profile (ID): NAME, VALUE_REGEX, relation TYPE and DESCR; the response
 * holds its id.
 */
@Component
@Lazy
public class CreateEntityProfileClassCmd extends EntityProfileCommander<NbiCodeResponse> {

    @Override
    public NbiCodeResponse handle(INbiRequest request) throws CyberixException {
        int profileId = getId(request);
        checkProfile(profileId);
        return new NbiCodeResponse(String.valueOf(storage.createClass(profileId, getName(request), getValueRegex(request),
                getRelationType(request), request.getStringParam(INbiRequest.NbiRequestKey.DESCR, null))));
    }
}
