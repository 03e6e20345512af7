/*
 * Lists the stored values of one profile class, keeping only those whose key passes the caller's
 * key check. For domain classes this drops values of domains the check rejects; for other relation
 * types every value is kept.
 */
package org.cyberix.radius.nbi.commander.entityProfile;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileClassResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValue;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValueListResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The values of a class of an entity profile (ID) for the keys the caller may use.
 */
@Component
@Lazy
public class GetEntityProfileValuesByClassIdCmd extends EntityProfileCommander<EntityProfileValueListResponse> {

    @Override
    public EntityProfileValueListResponse handle(INbiRequest request) throws CyberixException {
        EntityProfileClassResponse profileClass = getProfileClass(getId(request));
        List<EntityProfileValue> values = new ArrayList<>();
        for (EntityProfileValue value : storage.getValues(profileClass.getId())) {
            try {
                // A rejected key is skipped and the loop continues, so the request still succeeds
                // when every value is filtered out, and it then returns an empty array.
                checkKey(request, profileClass, value.getKeyName());
                values.add(value);
            } catch (CyberixException e) {
                // a key out of the caller's domains is left out
            }
        }
        EntityProfileValueListResponse response = new EntityProfileValueListResponse();
        response.setValues(values.toArray(new EntityProfileValue[0]));
        return response;
    }
}
