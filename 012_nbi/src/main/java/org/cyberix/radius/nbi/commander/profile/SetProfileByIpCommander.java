package org.cyberix.radius.nbi.commander.profile;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Sets the wireless profile NAME, one the EMS holds for the caller's domains, on the NAS of the
 * IP.
 */
@Component
@Lazy
public class SetProfileByIpCommander extends InitRuleCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        return setProfile(request, getDeviceKey(request, null));
    }
}
