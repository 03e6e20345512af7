/*
 * Response wrapping one EntityProfileValue with the result code; the value is set only through
 * setValue.
 */
package org.cyberix.radius.nbi.object.response.entityProfile;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with a value of an entity profile class.
 */
public class EntityProfileValueResponse extends NbiResponse {
    /**
     * Null after either error constructor, and after the no-argument one until setValue runs.
     */
    private EntityProfileValue value;

    public EntityProfileValueResponse() {
    }

    public EntityProfileValueResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public EntityProfileValueResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public EntityProfileValue getValue() {
        return value;
    }

    public void setValue(EntityProfileValue value) {
        this.value = value;
    }
}
