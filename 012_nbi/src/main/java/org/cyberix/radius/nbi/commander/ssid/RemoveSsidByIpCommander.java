package org.cyberix.radius.nbi.commander.ssid;

import java.util.Collections;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Unlinks the SSID (NAME, DOMAIN) from the NAS of the IP and asks the EMS to remove it there.
 * Storages call it in-process when they remove what a domain owns.
 */
@Component("RemoveSSIDByIp")
@Lazy
public class RemoveSsidByIpCommander extends SsidLinkCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        return unlink(this, request);
    }

    /** Removes the link of the request's key; SSID_LINK_NOT_FOUND when there is none. */
    static NbiResponse unlink(SsidLinkCommander<?> commander, INbiRequest request) throws CyberixException {
        CyberixPair<Integer, NbiSsid> ssid = commander.getSsid(request);
        String nasKey = commander.getNasKey(request);
        if (!commander.ssidStorage.isSsidContainsIp(ssid.getParamOne(), nasKey)) {
            return NbiResponse.localized(ErrorCode.SSID_LINK_NOT_FOUND, nasKey);
        }
        commander.ssidStorage.deleteSsidLink(ssid.getParamOne(), Collections.singletonList(nasKey));
        commander.notifyEms(NbiCons.DISASSOCIATE_SSID_NAS, ssid.getParamTwo(), nasKey, null);
        return new NbiResponse();
    }
}
