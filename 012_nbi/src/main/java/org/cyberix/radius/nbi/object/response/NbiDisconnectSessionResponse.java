package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code of a session disconnect: the PCRF answer's message when it sends one.
 */
public class NbiDisconnectSessionResponse extends NbiResponse {

    public NbiDisconnectSessionResponse() {
    }

    public NbiDisconnectSessionResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiDisconnectSessionResponse(ErrorCode code, String detail) {
        super(code, detail);
    }
}
