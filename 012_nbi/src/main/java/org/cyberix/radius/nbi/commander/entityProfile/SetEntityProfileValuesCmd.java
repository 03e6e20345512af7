/*
 * Writes one value per listed class for a single key. Each entry names a class id and a value;
 * every class must exist, and every value must pass the key right and the class pattern before any
 * is written. The response code is the number of entries.
 */
package org.cyberix.radius.nbi.commander.entityProfile;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.domains.ProfileValueArray;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileClassResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValue;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Sets the values of classes (PROFILE_PARAMS: classId, value) for one key (KEY_NAME), replacing the
 * values the key had in those classes.
 */
@Component
@Lazy
public class SetEntityProfileValuesCmd extends EntityProfileCommander<NbiCodeResponse> {

    @Override
    public NbiCodeResponse handle(INbiRequest request) throws CyberixException {
        String keyName = request.getStringParam(INbiRequest.NbiRequestKey.KEY_NAME, null);
        ProfileValueArray array = request.getParam(INbiRequest.NbiRequestKey.PROFILE_PARAMS);
        if (keyName == null || array == null || array.getProfileValue() == null || array.getProfileValue().length == 0) {
            // The detail names the first missing input: keyName when the key is absent, otherwise
            // profileValues for a missing or empty list.
            return new NbiCodeResponse(NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, keyName == null ? "keyName" : "profileValues"));
        }
        List<EntityProfileClassResponse> classes = new ArrayList<>();
        for (EntityProfileValue value : array.getProfileValue()) {
            EntityProfileClassResponse profileClass = getProfileClass(value.getClassId());
            checkValue(request, profileClass, keyName, value.getValue());
            // classes is filled in request order, so index i here matches entry i of the request
            // array.
            classes.add(profileClass);
        }
        // The second loop pairs each looked-up class with the value at the same index. Entries
        // [(3,"a"),(8,"b")] lead to setValue(class 3, key, "a") and then setValue(class 8, key,
        // "b").
        for (int i = 0; i < classes.size(); i++) {
            storage.setValue(classes.get(i), keyName, array.getProfileValue()[i].getValue());
        }
        return new NbiCodeResponse(String.valueOf(classes.size()));
    }
}
