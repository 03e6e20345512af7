/*
 * Response carrying an NbiApDeviceItem array next to the inherited result code. The error
 * constructors leave devices null, and the array constructor sets only devices.
 */
package org.cyberix.radius.nbi.object.response.apList;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the access point devices of a domain.
 */
public class NbiApDeviceResponse extends NbiResponse {
    private NbiApDeviceItem[] devices;

    public NbiApDeviceResponse() {
    }

    /**
     * Copies code and detail from an earlier response, so a failure can be passed on under this
     * type.
     */
    public NbiApDeviceResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiApDeviceResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Code and detail here come from the no-argument constructor of NbiResponse.
     */
    public NbiApDeviceResponse(NbiApDeviceItem[] devices) {
        this.devices = devices;
    }

    public NbiApDeviceItem[] getDevices() {
        return devices;
    }

    public void setDevices(NbiApDeviceItem[] devices) {
        this.devices = devices;
    }
}
