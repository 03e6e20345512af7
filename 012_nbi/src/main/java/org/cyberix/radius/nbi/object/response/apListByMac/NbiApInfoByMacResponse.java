/*
 * Response with the NbiApInfoByMac array found for the requested MACs. The error constructors set
 * code and detail and leave items null.
 */
package org.cyberix.radius.nbi.object.response.apListByMac;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the access points found for the MACs.
 */
public class NbiApInfoByMacResponse extends NbiResponse {
    private NbiApInfoByMac[] items;

    public NbiApInfoByMacResponse() {
    }

    public NbiApInfoByMacResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiApInfoByMacResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Stores the array reference as given; code and detail are those set by the no-argument
     * constructor of NbiResponse.
     */
    public NbiApInfoByMacResponse(NbiApInfoByMac[] items) {
        this.items = items;
    }

    public NbiApInfoByMac[] getItems() {
        return items;
    }

    public void setItems(NbiApInfoByMac[] items) {
        this.items = items;
    }
}
