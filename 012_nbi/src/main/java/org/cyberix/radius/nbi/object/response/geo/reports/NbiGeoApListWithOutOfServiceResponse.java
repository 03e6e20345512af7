/*
 * Adds one NbiGeoApListWithOutOfService holder, named array, to the code and detail from
 * NbiResponse. Both copying constructors set only code and detail, so array stays null until
 * setArray runs, and an error response built from them carries no items.
 */
package org.cyberix.radius.nbi.object.response.geo.reports;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the access points of an out-of-service report.
 */
public class NbiGeoApListWithOutOfServiceResponse extends NbiResponse {
    private NbiGeoApListWithOutOfService array;

    public NbiGeoApListWithOutOfServiceResponse() {
    }

    public NbiGeoApListWithOutOfServiceResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiGeoApListWithOutOfServiceResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiGeoApListWithOutOfService getArray() {
        return array;
    }

    public void setArray(NbiGeoApListWithOutOfService array) {
        this.array = array;
    }
}
