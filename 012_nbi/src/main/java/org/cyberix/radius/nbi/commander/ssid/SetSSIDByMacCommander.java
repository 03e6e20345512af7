package org.cyberix.radius.nbi.commander.ssid;

import java.util.Collections;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.cyberix.radius.nbi.object.response.NbiCodeAsyncTasksResponse;

/**
 * Links the SSID (NAME, DOMAIN) to the access point of the MAC and asks the EMS to set it up there.
 */
@Component
@Lazy
public class SetSSIDByMacCommander extends SsidLinkCommander<NbiCodeAsyncTasksResponse> {

    @Override
    public NbiCodeAsyncTasksResponse handle(INbiRequest request) throws CyberixException {
        return link(this, request);
    }

    /** Stores the link unless it exists and returns the EMS processes that apply it. */
    static NbiCodeAsyncTasksResponse link(SsidLinkCommander<?> commander, INbiRequest request) throws CyberixException {
        CyberixPair<Integer, NbiSsid> ssid = commander.getSsid(request);
        String nasKey = commander.getNasKey(request);
        if (!commander.ssidStorage.isSsidContainsIp(ssid.getParamOne(), nasKey)) {
            commander.ssidStorage.addSsidLink(ssid.getParamOne(), Collections.singletonList(nasKey));
        }
        return new NbiCodeAsyncTasksResponse(toArray(
                commander.notifyEms(NbiCons.ASSOCIATE_SSID_NAS, ssid.getParamTwo(), nasKey, null)));
    }
}
