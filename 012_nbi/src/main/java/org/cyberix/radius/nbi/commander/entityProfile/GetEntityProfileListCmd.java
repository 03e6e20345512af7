/*
 * Returns one page of entity profiles together with the total number of profiles, once the paging
 * parameters are valid. Invalid paging yields an error response, not an exception.
 */
package org.cyberix.radius.nbi.commander.entityProfile;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileListResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A page of the entity profiles (COUNT from START_INDEX) and their total count.
 */
@Component
@Lazy
public class GetEntityProfileListCmd extends EntityProfileCommander<EntityProfileListResponse> {

    @Override
    public EntityProfileListResponse handle(INbiRequest request) throws CyberixException {
        Integer count = request.getParam(INbiRequest.NbiRequestKey.COUNT);
        Integer offset = request.getParam(INbiRequest.NbiRequestKey.START_INDEX);
        // The count is checked before the offset, so when both are missing the error reports the
        // count. Zero passes this check; only null and negative values fail.
        if (count == null || count < 0) {
            return new EntityProfileListResponse(NbiResponse.localized(ErrorCode.INCORRECT_COUNT_VALUE, count));
        }
        if (offset == null || offset < 0) {
            return new EntityProfileListResponse(NbiResponse.localized(ErrorCode.INCORRECT_START_INDEX_VALUE, offset));
        }
        EntityProfileListResponse response = new EntityProfileListResponse();
        // START_INDEX=20 and COUNT=10 reach the storage as getProfiles(20, 10). The total comes
        // from a separate count call and does not depend on the page.
        response.setProfiles(storage.getProfiles(offset, count).toArray(new EntityProfileResponse[0]));
        response.setTotal(storage.getProfileCount());
        return response;
    }
}
