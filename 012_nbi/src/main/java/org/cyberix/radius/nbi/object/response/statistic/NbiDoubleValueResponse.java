/*
 * Carries one double alongside an NbiResponse code and detail. The error constructors leave the
 * value at 0.0, so a reader must check the code, not the value, to tell an error from a real zero.
 */
package org.cyberix.radius.nbi.object.response.statistic;

import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with one number.
 */
public class NbiDoubleValueResponse extends NbiResponse {
    private double value;

    public NbiDoubleValueResponse() {
    }

    public NbiDoubleValueResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiDoubleValueResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Sets only the value; the code and detail come from the no-argument NbiResponse constructor.
     */
    public NbiDoubleValueResponse(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
