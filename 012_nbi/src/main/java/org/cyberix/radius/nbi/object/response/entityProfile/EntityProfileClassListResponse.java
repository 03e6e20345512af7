/*
 * Response listing the classes of an entity profile. Each element is itself an
 * EntityProfileClassResponse, so it carries its own code and detail fields besides the class data.
 */
package org.cyberix.radius.nbi.object.response.entityProfile;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with classes of an entity profile.
 */
public class EntityProfileClassListResponse extends NbiResponse {
    private EntityProfileClassResponse[] classes;

    public EntityProfileClassListResponse() {
    }

    /**
     * Copies code and detail only; classes stays null.
     */
    public EntityProfileClassListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public EntityProfileClassListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public EntityProfileClassResponse[] getClasses() {
        return classes;
    }

    public void setClasses(EntityProfileClassResponse[] classes) {
        this.classes = classes;
    }
}
