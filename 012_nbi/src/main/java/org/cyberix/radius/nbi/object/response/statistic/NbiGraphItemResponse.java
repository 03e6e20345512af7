/*
 * Carries one NbiRadiusItemGraphArray together with an NbiResponse code and detail. Results built
 * from an ErrorCode or from another NbiResponse leave the array null. Results built from the array
 * leave the code and detail to the no-argument NbiResponse constructor.
 */
package org.cyberix.radius.nbi.object.response.statistic;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with labelled values of a graph.
 */
public class NbiGraphItemResponse extends NbiResponse {
    /**
     * Held by reference as passed in; null until set.
     */
    private NbiRadiusItemGraphArray array;

    public NbiGraphItemResponse() {
    }

    public NbiGraphItemResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiGraphItemResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiGraphItemResponse(NbiRadiusItemGraphArray array) {
        this.array = array;
    }

    public NbiRadiusItemGraphArray getArray() {
        return array;
    }

    public void setArray(NbiRadiusItemGraphArray array) {
        this.array = array;
    }
}
