/*
 * Wraps the PCRF REST client: one ApiClient aimed at the configured base URL is shared by the
 * service, shaper and RADIUS API objects and by the two disconnect calls, which post straight
 * through it. When the URL is blank every field stays null, so the getters return null and both
 * disconnect methods return null without sending anything.
 */
package org.cyberix.radius.nbi.service.pcrf;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.pcrf.client.api.RadiusApi;
import org.cyberix.softwlc.pcrf.client.api.ServiceApi;
import org.cyberix.softwlc.pcrf.client.api.ShaperApi;
import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.tools.ApiClient;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The REST API of the PCRF at pcrf.url; without a URL there are no APIs and nothing is notified.
 */
@Component
@Lazy
public class PcrfApi {
    private final ServiceApi serviceApi;
    private final ShaperApi shaperApi;
    private final RadiusApi radiusApi;
    private final ApiClient client;

    /**
     * Without a pcrf.url property the default localhost:7070 is used; only a property set to a
     * blank value leaves the client unbuilt.
     */
    public PcrfApi(@Value("${pcrf.url:http://localhost:7070}") String url) {
        if (StringUtils.isBlank(url)) {
            serviceApi = null;
            shaperApi = null;
            radiusApi = null;
            client = null;
        } else {
            client = new ApiClient().setBasePath(url);
            serviceApi = new ServiceApi(client);
            shaperApi = new ShaperApi(client);
            radiusApi = new RadiusApi(client);
        }
    }

    public ServiceApi getServiceApi() {
        return serviceApi;
    }

    public ShaperApi getShaperApi() {
        return shaperApi;
    }

    public RadiusApi getRadiusApi() {
        return radiusApi;
    }

    /** POST /account/ssiddisconnect: disconnects the sessions of the SSID. */
    public Reply disconnectSsid(String ssidName, String domain) throws ApiException {
        if (client == null) {
            return null;
        }
        // Map.of rejects null values with NullPointerException, so a null SSID name or domain
        // fails before any request is sent. The body keys are the names of the JsonMsgLabel
        // constants.
        return client.invokeAPI("POST", "/account/ssiddisconnect",
                Map.of(JsonMsgLabel.ssid_name.name(), ssidName, JsonMsgLabel.user_domain.name(), domain), Reply.class);
    }

    /** POST /account/domaindisconnect: disconnects the sessions of the service domain. */
    public Reply disconnectDomain(String domain) throws ApiException {
        if (client == null) {
            return null;
        }
        return client.invokeAPI("POST", "/account/domaindisconnect", Map.of(JsonMsgLabel.user_domain.name(), domain), Reply.class);
    }
}
