package org.cyberix.radius.nbi.commander.ott.link;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Skeleton: answers NOT_IMPLEMENTED until its family (issue nbi-ems) gives it a body.
 */
@Component
@Lazy
public class DeleteOttLinkCmd extends SimpleCommander<NbiResponse> {

    /** Columns of the OTT link (table xauth) a deletion may select by. */
    public enum Keys {
        mac, esr_ip, ipsec_login, ap_domain, key
    }

    @Override
    public NbiResponse handle(INbiRequest request) {
        return NbiResponse.localized(ErrorCode.NOT_IMPLEMENTED);
    }
}
