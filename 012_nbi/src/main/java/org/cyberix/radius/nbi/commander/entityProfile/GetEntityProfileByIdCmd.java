/*
 * Looks up one entity profile by id and returns it directly. An id with no stored profile yields a
 * profile response that carries an incorrect-parameter error, not an exception.
 */
package org.cyberix.radius.nbi.commander.entityProfile;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * An entity profile by its id (ID).
 */
@Component
@Lazy
public class GetEntityProfileByIdCmd extends EntityProfileCommander<EntityProfileResponse> {

    @Override
    public EntityProfileResponse handle(INbiRequest request) throws CyberixException {
        int id = getId(request);
        EntityProfileResponse profile = storage.getProfile(id);
        // The error is wrapped in the same response type as a found profile, so callers always get
        // an EntityProfileResponse and must check its code.
        return profile != null ? profile
                : new EntityProfileResponse(NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "profile id=" + id));
    }
}
