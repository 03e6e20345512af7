package org.cyberix.radius.nbi.commander.profile;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Applies the initialization rule (NAME, DOMAIN) to the access points of the NAS domain (NAS_DOMAIN).
 */
@Component
@Lazy
public class SetRuleByDomainCommander extends InitRuleCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        return setRule(request, getDeviceKey(request, NbiRequestKey.NAS_DOMAIN));
    }
}
