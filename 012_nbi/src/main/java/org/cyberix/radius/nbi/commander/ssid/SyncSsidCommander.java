package org.cyberix.radius.nbi.commander.ssid;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.object.response.NbiTaskIdListResponse;
import org.cyberix.radius.nbi.object.response.ssidLink.NbiSsidLink;
import org.cyberix.radius.nbi.object.response.ssidLink.NbiSsidLinkListResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Sends the SSID (NAME, DOMAIN) again to the devices of its links, or of those the NAS_KEY (a MAC
 * prefix or a domain, '.' first for nested ones) selects; after a rename OLD_NAME names the SSID
 * the devices still hold.
 */
@Component
@Lazy
public class SyncSsidCommander extends SsidLinkCommander<NbiTaskIdListResponse> {

    @Override
    public NbiTaskIdListResponse handle(INbiRequest request) throws CyberixException {
        return sync(this, request, NbiCons.ASSOCIATE_SSID_NAS, request.getStringParam(NbiRequestKey.OLD_NAME));
    }

    /** Posts the action for every selected link and returns the ids of the EMS tasks. */
    static NbiTaskIdListResponse sync(SsidLinkCommander<?> commander, INbiRequest request, String action, String oldName)
            throws CyberixException {
        NbiSsid ssid = commander.getSsid(request).getParamTwo();
        NbiSsidLinkListResponse links = commander.ssidStorage.getSsidLinkListBySSID(ssid.getName(), ssid.getDomain(),
                request.getStringParam(NbiRequestKey.NAS_KEY));
        if (links.getCode() != ErrorCode.SUCCESS.getCode()) {
            return new NbiTaskIdListResponse(links);
        }
        List<Integer> ids = new ArrayList<>();
        for (NbiSsidLink link : links.getLinks()) {
            ids.addAll(commander.notifyEms(action, ssid, link.getNasIp(), oldName));
        }
        return new NbiTaskIdListResponse(toArray(ids));
    }
}
