/*
 * Lists every class of one entity profile across all relation types and returns them as an array
 * inside a list response.
 */
package org.cyberix.radius.nbi.commander.entityProfile;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileClassListResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileClassResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The classes of an entity profile (ID).
 */
@Component
@Lazy
public class GetEntityProfileClassesByProfileIdCmd extends EntityProfileCommander<EntityProfileClassListResponse> {

    @Override
    public EntityProfileClassListResponse handle(INbiRequest request) throws CyberixException {
        int profileId = getId(request);
        checkProfile(profileId);
        EntityProfileClassListResponse response = new EntityProfileClassListResponse();
        // Passing null as the relation type is what separates this from the TYPE-filtered command;
        // checkProfile above makes a missing profile an error rather than an empty array.
        response.setClasses(storage.getClasses(profileId, null).toArray(new EntityProfileClassResponse[0]));
        return response;
    }
}
