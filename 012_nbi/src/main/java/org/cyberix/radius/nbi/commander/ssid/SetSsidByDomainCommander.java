package org.cyberix.radius.nbi.commander.ssid;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeAsyncTasksResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Links the SSID (NAME, DOMAIN) to the access points of the NAS domain (NAS_DOMAIN).
 */
@Component
@Lazy
public class SetSsidByDomainCommander extends SsidLinkCommander<NbiCodeAsyncTasksResponse> {

    @Override
    public NbiCodeAsyncTasksResponse handle(INbiRequest request) throws CyberixException {
        return SetSSIDByMacCommander.link(this, request);
    }
}
