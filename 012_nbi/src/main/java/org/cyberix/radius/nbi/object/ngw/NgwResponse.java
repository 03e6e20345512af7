package org.cyberix.radius.nbi.object.ngw;

import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result of a request to the notification gateway: the code, and the gateway's message when it refused.
 */
public class NgwResponse extends NbiResponse {

    public NgwResponse() {
    }

    public NgwResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }
}
