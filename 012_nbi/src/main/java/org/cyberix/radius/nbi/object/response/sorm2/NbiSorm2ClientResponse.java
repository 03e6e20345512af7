/*
 * Has no fields of its own, so it conveys just a result code and detail, copied from an existing
 * NbiResponse or given as an ErrorCode with detail.
 */
package org.cyberix.radius.nbi.object.response.sorm2;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code of the obsolete SORM-2 client request.
 */
public class NbiSorm2ClientResponse extends NbiResponse {

    public NbiSorm2ClientResponse() {
    }

    public NbiSorm2ClientResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiSorm2ClientResponse(ErrorCode code, String detail) {
        super(code, detail);
    }
}
