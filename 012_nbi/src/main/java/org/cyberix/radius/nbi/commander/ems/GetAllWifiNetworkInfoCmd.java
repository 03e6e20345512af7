package org.cyberix.radius.nbi.commander.ems;

import java.util.Map;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse.GetAllWifiNetworkInfoResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The summary of the Wi-Fi network of DOMAIN (nodes, access points, SSIDs, users) that the EMS
 * computes (getAllWifiNetworkInfo); the domain must be the caller's.
 */
@Component
@Lazy
public class GetAllWifiNetworkInfoCmd extends EmsTreeObjectCmd<GetAllWifiNetworkInfoResponse> {

    @Override
    public GetAllWifiNetworkInfoResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, null);
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        checkDomain(role, domain);
        return sendPost(NbiCons.GET_ALL_WIFI_NETWORK_INFO, Map.of(NbiCons.DOMAIN_PARAM, new String[] {domain}),
                GetAllWifiNetworkInfoResponse.class);
    }
}
