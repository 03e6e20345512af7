package org.cyberix.radius.nbi.commander.profile;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Applies the initialization rule (NAME, DOMAIN) to the NAS of the IP.
 */
@Component
@Lazy
public class SetRuleByIpCommander extends InitRuleCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        return setRule(request, getDeviceKey(request, null));
    }
}
