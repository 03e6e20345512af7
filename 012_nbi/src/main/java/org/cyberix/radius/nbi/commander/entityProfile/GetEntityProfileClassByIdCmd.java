/*
 * Returns a profile class by id. getProfileClass does both the lookup and the not-found exception,
 * so an unknown id surfaces as INCORRECT_REQUEST_PARAM with "class id=N".
 */
package org.cyberix.radius.nbi.commander.entityProfile;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileClassResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A class of an entity profile by its id (ID).
 */
@Component
@Lazy
public class GetEntityProfileClassByIdCmd extends EntityProfileCommander<EntityProfileClassResponse> {

    @Override
    public EntityProfileClassResponse handle(INbiRequest request) throws CyberixException {
        return getProfileClass(getId(request));
    }
}
