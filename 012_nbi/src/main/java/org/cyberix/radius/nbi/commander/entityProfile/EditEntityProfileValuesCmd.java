/*
 * Checks every requested value edit in full, then applies them. Each entry's id must name a stored
 * value, and that stored value's class and key decide the rules: the key right and the class
 * pattern. The response code is the number of entries in the request.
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
 * Changes values of entity profile classes by their ids (PROFILE_VALUE_LIST: id, value); every
 * value is checked before any is changed.
 */
@Component
@Lazy
public class EditEntityProfileValuesCmd extends EntityProfileCommander<NbiCodeResponse> {

    @Override
    public NbiCodeResponse handle(INbiRequest request) throws CyberixException {
        EntityProfileValue[] values = request.getParam(INbiRequest.NbiRequestKey.PROFILE_VALUE_LIST);
        if (values == null || values.length == 0) {
            return new NbiCodeResponse(NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, "profileValues"));
        }
        for (EntityProfileValue value : values) {
            // The class id and key name come from the stored record, not from the request entry;
            // the entry contributes only its id and new value.
            EntityProfileValue stored = storage.getValue(value.getId());
            if (stored == null) {
                return new NbiCodeResponse(NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "value id=" + value.getId()));
            }
            checkValue(request, getProfileClass(stored.getClassId()), stored.getKeyName(), value.getValue());
        }
        // Writes start only after the first loop has passed for every entry, so one bad entry
        // returns or throws with all values unchanged.
        for (EntityProfileValue value : values) {
            storage.editValue(value.getId(), value.getValue());
        }
        return new NbiCodeResponse(String.valueOf(values.length));
    }
}
