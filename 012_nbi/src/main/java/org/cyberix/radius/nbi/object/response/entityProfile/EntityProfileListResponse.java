/*
 * Response with an EntityProfileResponse array and a total count, each set through its setter
 * after construction.
 */
package org.cyberix.radius.nbi.object.response.entityProfile;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with a page of entity profiles and the total count.
 */
public class EntityProfileListResponse extends NbiResponse {
    private EntityProfileResponse[] profiles;
    /**
     * Nothing here checks total against profiles.length, and it stays 0 on error responses.
     */
    private int total;

    public EntityProfileListResponse() {
    }

    public EntityProfileListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public EntityProfileListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public EntityProfileResponse[] getProfiles() {
        return profiles;
    }

    public void setProfiles(EntityProfileResponse[] profiles) {
        this.profiles = profiles;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
