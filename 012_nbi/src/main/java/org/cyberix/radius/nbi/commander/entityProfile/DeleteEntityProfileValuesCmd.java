/*
 * Deletes a batch of profile values only after every id in the list has been checked. Each id must
 * resolve to a stored value, and the caller must pass the key check of that value's class. Only
 * then are all values removed in one storage call, and the response code is the count that call
 * returns.
 */
package org.cyberix.radius.nbi.commander.entityProfile;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValue;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Deletes values of entity profile classes by their ids (ID: an array); the response holds how
 * many were deleted.
 */
@Component
@Lazy
public class DeleteEntityProfileValuesCmd extends EntityProfileCommander<NbiCodeResponse> {

    @Override
    public NbiCodeResponse handle(INbiRequest request) throws CyberixException {
        Integer[] ids = request.getParam(INbiRequest.NbiRequestKey.ID);
        if (ids == null || ids.length == 0) {
            return new NbiCodeResponse(NbiResponse.localized(ErrorCode.EMPTY_ID_LIST, "id"));
        }
        for (Integer id : ids) {
            // A null element is treated like an id with no stored value, so [5, null] stops with
            // "value id=null" before anything is deleted.
            EntityProfileValue stored = id == null ? null : storage.getValue(id);
            if (stored == null) {
                return new NbiCodeResponse(NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "value id=" + id));
            }
            // checkKey throws for a domain key the caller may not use, which aborts the whole
            // batch before the delete.
            checkKey(request, getProfileClass(stored.getClassId()), stored.getKeyName());
        }
        return new NbiCodeResponse(String.valueOf(storage.deleteValues(ids)));
    }
}
