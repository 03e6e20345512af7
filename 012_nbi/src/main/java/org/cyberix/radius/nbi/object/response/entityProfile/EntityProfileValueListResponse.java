/*
 * Response with an array of EntityProfileValue rows beside the result code.
 */
package org.cyberix.radius.nbi.object.response.entityProfile;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with values of an entity profile class.
 */
public class EntityProfileValueListResponse extends NbiResponse {
    private EntityProfileValue[] values;

    public EntityProfileValueListResponse() {
    }

    /**
     * Copies code and detail; values stays null until setValues is called.
     */
    public EntityProfileValueListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public EntityProfileValueListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public EntityProfileValue[] getValues() {
        return values;
    }

    public void setValues(EntityProfileValue[] values) {
        this.values = values;
    }
}
