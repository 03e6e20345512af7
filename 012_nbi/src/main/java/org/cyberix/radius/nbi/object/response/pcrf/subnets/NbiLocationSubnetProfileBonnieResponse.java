/*
 * Extends NbiLocationSubnetProfileListResponse without adding fields; its constructors forward to
 * the parent, and one of them copies an existing list response.
 */
package org.cyberix.radius.nbi.object.response.pcrf.subnets;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * The subnet profile list as GetSubnetProfileList answers it.
 */
public class NbiLocationSubnetProfileBonnieResponse extends NbiLocationSubnetProfileListResponse {

    public NbiLocationSubnetProfileBonnieResponse() {
    }

    public NbiLocationSubnetProfileBonnieResponse(NbiResponse response) {
        super(response);
    }

    public NbiLocationSubnetProfileBonnieResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * A constructor can call only one super constructor, so the profiles go through it and code,
     * detail and totalAmount are copied afterwards by setters. A null list throws
     * NullPointerException at getProfiles.
     */
    public NbiLocationSubnetProfileBonnieResponse(NbiLocationSubnetProfileListResponse list) {
        super(list.getProfiles());
        setCode(list.getCode());
        setDetail(list.getDetail());
        setTotalAmount(list.getTotalAmount());
    }
}
