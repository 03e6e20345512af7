/*
 * Updates a profile class's name, value pattern, relation type and description once the class is
 * known to exist, then echoes the class id.
 */
package org.cyberix.radius.nbi.commander.entityProfile;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Changes a class of an entity profile (ID of the class): NAME, VALUE_REGEX, relation TYPE, DESCR.
 */
@Component
@Lazy
public class EditEntityProfileClassCmd extends EntityProfileCommander<NbiCodeResponse> {

    @Override
    public NbiCodeResponse handle(INbiRequest request) throws CyberixException {
        // getProfileClass throws for an unknown class id, so the edit is never attempted for it.
        int id = getProfileClass(getId(request)).getId();
        // The arguments are evaluated before the call, so a blank name, a pattern that does not
        // compile or an unknown relation type throws before the storage is reached.
        storage.editClass(id, getName(request), getValueRegex(request), getRelationType(request),
                request.getStringParam(INbiRequest.NbiRequestKey.DESCR, null));
        return new NbiCodeResponse(String.valueOf(id));
    }
}
