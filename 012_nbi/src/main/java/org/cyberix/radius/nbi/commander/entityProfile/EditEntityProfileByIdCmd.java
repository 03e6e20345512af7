/*
 * Updates the name and description of one entity profile and echoes its id. The name must be
 * non-blank; the description is optional and is passed as null when absent.
 */
package org.cyberix.radius.nbi.commander.entityProfile;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Renames an entity profile (ID) and sets its description.
 */
@Component
@Lazy
public class EditEntityProfileByIdCmd extends EntityProfileCommander<NbiCodeResponse> {

    @Override
    public NbiCodeResponse handle(INbiRequest request) throws CyberixException {
        int id = getId(request);
        // getName runs before the storage call, so a blank NAME throws INCORRECT_NAME without
        // touching the profile; a false storage result becomes "profile id=N".
        if (!storage.editProfile(id, getName(request), request.getStringParam(INbiRequest.NbiRequestKey.DESCR, null))) {
            return new NbiCodeResponse(NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "profile id=" + id));
        }
        return new NbiCodeResponse(String.valueOf(id));
    }
}
