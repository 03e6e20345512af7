package org.cyberix.radius.nbi.commander.ssid;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiTaskIdListResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Removes the SSID (NAME, DOMAIN) from the devices of its links (or of those NAS_KEY selects),
 * keeping the links.
 */
@Component
@Lazy
public class DesyncSsidCommander extends SsidLinkCommander<NbiTaskIdListResponse> {

    @Override
    public NbiTaskIdListResponse handle(INbiRequest request) throws CyberixException {
        return SyncSsidCommander.sync(this, request, NbiCons.DISASSOCIATE_SSID_NAS, null);
    }
}
