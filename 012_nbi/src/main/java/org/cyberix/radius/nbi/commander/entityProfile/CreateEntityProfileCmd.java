/*
 * Creates an entity profile from NAME, read through EntityProfileCommander's getName, and an
 * optional DESCR. The id returned by storage is sent back as a string in an NbiCodeResponse.
 */
package org.cyberix.radius.nbi.commander.entityProfile;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Creates an entity profile (NAME, DESCR); the response holds its id.
 */
@Component
@Lazy
public class CreateEntityProfileCmd extends EntityProfileCommander<NbiCodeResponse> {

    @Override
    public NbiCodeResponse handle(INbiRequest request) throws CyberixException {
        // When DESCR is absent, null is passed as the description.
        return new NbiCodeResponse(String.valueOf(storage.createProfile(getName(request),
                request.getStringParam(INbiRequest.NbiRequestKey.DESCR, null))));
    }
}
