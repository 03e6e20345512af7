/*
 * Handles the by-MAC unlink by delegating to the shared unlink routine of RemoveSsidByIpCommander,
 * which resolves the SSID and key, deletes the link and notifies the EMS.
 */
package org.cyberix.radius.nbi.commander.ssid;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Unlinks the SSID (NAME, DOMAIN) from the access point of the MAC.
 */
@Component("RemoveSSIDByMac")
@Lazy
public class RemoveSsidByMacCommander extends SsidLinkCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        return RemoveSsidByIpCommander.unlink(this, request);
    }
}
