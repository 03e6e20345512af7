/*
 * Reads the single stored value for one key in one profile class. The class must exist and the key
 * must be given; for domain classes, the caller must also have rights on the key's domain.
 */
package org.cyberix.radius.nbi.commander.entityProfile;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileClassResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValueResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The value of a class of an entity profile (ID) for a key (NAME).
 */
@Component
@Lazy
public class GetEntityProfileValueByClassIdAndKeyCmd extends EntityProfileCommander<EntityProfileValueResponse> {

    @Override
    public EntityProfileValueResponse handle(INbiRequest request) throws CyberixException {
        // The class lookup runs first, so an unknown class id throws before a missing NAME is
        // reported.
        EntityProfileClassResponse profileClass = getProfileClass(getId(request));
        String keyName = request.getStringParam(INbiRequest.NbiRequestKey.NAME, null);
        // Only null counts as missing here; an empty NAME goes on to checkKey and the storage.
        if (keyName == null) {
            return new EntityProfileValueResponse(NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, "keyName"));
        }
        checkKey(request, profileClass, keyName);
        EntityProfileValueResponse response = new EntityProfileValueResponse();
        response.setValue(storage.getValue(profileClass, keyName));
        return response;
    }
}
