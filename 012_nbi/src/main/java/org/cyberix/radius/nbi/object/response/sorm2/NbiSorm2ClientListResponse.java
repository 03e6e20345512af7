/*
 * Carries only the inherited result code and detail, with no payload fields; the constructors
 * either copy them from another NbiResponse or take an ErrorCode and detail.
 */
package org.cyberix.radius.nbi.object.response.sorm2;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code of the obsolete SORM-2 client list request.
 */
public class NbiSorm2ClientListResponse extends NbiResponse {

    public NbiSorm2ClientListResponse() {
    }

    public NbiSorm2ClientListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiSorm2ClientListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }
}
