/*
 * Wraps a code and detail with one page of geo items in portion and a long total of all matches,
 * so total can be larger than the page: 250 matches served 50 at a time give total 250 and 50
 * items in portion.
 */
package org.cyberix.radius.nbi.object.response.geo.list;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with a page of the geo object list and the total found.
 */
public class NbiGetGeoApListResponse extends NbiResponse {
    private long total;
    private NbiGeoApList portion;

    public NbiGetGeoApListResponse() {
    }

    public NbiGetGeoApListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiGetGeoApListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public NbiGeoApList getPortion() {
        return portion;
    }

    public void setPortion(NbiGeoApList portion) {
        this.portion = portion;
    }
}
