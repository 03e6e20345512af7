/*
 * Pairs the inherited result code and detail with one arbitrary-precision number that has no upper
 * bound.
 */
package org.cyberix.radius.nbi.object.response;

import java.math.BigInteger;
import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with one number.
 */
public class NbiCodeBigIntegerResponse extends NbiResponse {
    private BigInteger response;

    public NbiCodeBigIntegerResponse() {
    }

    /**
     * Copies only code and detail from the given response; the number stays null until setResponse
     * is called.
     */
    public NbiCodeBigIntegerResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeBigIntegerResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiCodeBigIntegerResponse(BigInteger response) {
        this.response = response;
    }

    public BigInteger getResponse() {
        return response;
    }

    public void setResponse(BigInteger response) {
        this.response = response;
    }
}
