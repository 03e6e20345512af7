/*
 * Pairs the inherited result code and detail with one NbiSsid object.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with one SSID and its attributes.
 */
public class NbiCodeSsidResponse extends NbiResponse {
    private NbiSsid response;

    public NbiCodeSsidResponse() {
    }

    /**
     * Sets only the SSID; code and detail come from the parent's no-argument constructor.
     */
    public NbiCodeSsidResponse(NbiSsid response) {
        this.response = response;
    }

    /**
     * Copies only code and detail; getResponse then returns null.
     */
    public NbiCodeSsidResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeSsidResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiSsid getResponse() {
        return response;
    }

    public void setResponse(NbiSsid response) {
        this.response = response;
    }
}
