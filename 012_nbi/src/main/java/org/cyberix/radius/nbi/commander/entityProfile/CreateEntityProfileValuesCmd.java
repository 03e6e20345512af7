/*
 * Stores a batch of entity profile values in two passes. The first pass looks up each value's
 * class with getProfileClass and runs checkValue on its key and value. The second pass writes each
 * value through storage.createValue with its class. The storing loop starts only after the
 * checking loop has gone through the whole array.
 */
package org.cyberix.radius.nbi.commander.entityProfile;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileClassResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValue;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Adds values to classes of entity profiles (PROFILE_VALUE_LIST: classId, keyName, value); every
 * value is checked before any is stored.
 */
@Component
@Lazy
public class CreateEntityProfileValuesCmd extends EntityProfileCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        EntityProfileValue[] values = request.getParam(INbiRequest.NbiRequestKey.PROFILE_VALUE_LIST);
        // An empty list is reported as PARAM_NOT_SPECIFIED with "profileValues", and nothing is
        // stored.
        if (values == null || values.length == 0) {
            return NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, "profileValues");
        }
        // classes holds the class looked up for the value at the same index, so the second loop
        // pairs values[i] with classes.get(i) without a second lookup.
        List<EntityProfileClassResponse> classes = new ArrayList<>();
        for (EntityProfileValue value : values) {
            EntityProfileClassResponse profileClass = getProfileClass(value.getClassId());
            checkValue(request, profileClass, value.getKeyName(), value.getValue());
            classes.add(profileClass);
        }
        for (int i = 0; i < values.length; i++) {
            // Values are stored in request order.
            storage.createValue(classes.get(i), values[i].getKeyName(), values[i].getValue());
        }
        return new NbiResponse();
    }
}
