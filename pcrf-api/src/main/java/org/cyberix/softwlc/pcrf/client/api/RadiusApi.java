package org.cyberix.softwlc.pcrf.client.api;

import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.tools.ApiClient;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Sessions and accounts of the PCRF.
 */
public class RadiusApi {

    private final ApiClient apiClient;

    public RadiusApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /account/disconnect: disconnects one session or the sessions of a user and, with
     * removeMac, removes the user's MAC address from the MAC store. Null arguments are not sent.
     */
    public Reply disconnectAccount(String session, String nasIp, String vrf, Boolean single, String userName,
                                   String userDomain, String mac, Boolean removeMac) throws ApiException {
        return apiClient.invokeAPI("GET", "/account/disconnect", null, Reply.class,
                JsonMsgLabel.session, session, JsonMsgLabel.nas_ip, nasIp, JsonMsgLabel.vrf, vrf,
                JsonMsgLabel.single, single, JsonMsgLabel.user_name, userName,
                JsonMsgLabel.user_domain, userDomain, JsonMsgLabel.mac, mac, JsonMsgLabel.remove_mac, removeMac);
    }
}
