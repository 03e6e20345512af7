/*
 * Carries the result code and detail inherited from NbiResponse, plus an array of NbiGeoAp entries
 * and one more NbiGeoAp held as the total. Both payload fields stay null until their setters run,
 * and the copying constructor takes only code and detail.
 */
package org.cyberix.radius.nbi.object.response.geo;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the access point clusters of a map area and their total.
 */
public class NbiGeoApResponse extends NbiResponse {
    private NbiGeoAp[] objects;
    private NbiGeoAp total;

    public NbiGeoApResponse() {
    }

    public NbiGeoApResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiGeoApResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiGeoAp[] getObjects() {
        return objects;
    }

    public void setObjects(NbiGeoAp[] objects) {
        this.objects = objects;
    }

    public NbiGeoAp getTotal() {
        return total;
    }

    public void setTotal(NbiGeoAp total) {
        this.total = total;
    }
}
