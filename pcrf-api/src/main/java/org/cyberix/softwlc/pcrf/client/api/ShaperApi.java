package org.cyberix.softwlc.pcrf.client.api;

import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.tools.ApiClient;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Notices to the PCRF that SSIDs and shapers changed. Null arguments are not sent.
 */
public class ShaperApi {

    private final ApiClient apiClient;

    public ShaperApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /ssid/changed: ssidName and ssidDomain are mandatory, apDomain optional.
     */
    public Reply notifySsidChanged(String ssidName, String ssidDomain, String apDomain) throws ApiException {
        return apiClient.invokeAPI("GET", "/ssid/changed", null, Reply.class, ssidParams(ssidName, ssidDomain, apDomain));
    }

    /**
     * GET /shaper/changed: apDomain is mandatory, ssidName and ssidDomain optional.
     */
    public Reply notifyShaperChanged(String apDomain, String ssidName, String ssidDomain) throws ApiException {
        return apiClient.invokeAPI("GET", "/shaper/changed", null, Reply.class, ssidParams(ssidName, ssidDomain, apDomain));
    }

    /**
     * GET /ssid/evict: drops the SSID from the PCRF's cache; ssidName and ssidDomain are
     * mandatory, apDomain optional.
     */
    public Reply evictSsid(String ssidName, String ssidDomain, String apDomain) throws ApiException {
        return apiClient.invokeAPI("GET", "/ssid/evict", null, Reply.class, ssidParams(ssidName, ssidDomain, apDomain));
    }

    private static Object[] ssidParams(String ssidName, String ssidDomain, String apDomain) {
        return new Object[]{JsonMsgLabel.ssid_name, ssidName, JsonMsgLabel.ssid_domain, ssidDomain,
                JsonMsgLabel.ap_domain, apDomain};
    }
}
