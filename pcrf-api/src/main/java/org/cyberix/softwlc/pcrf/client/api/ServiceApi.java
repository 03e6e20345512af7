package org.cyberix.softwlc.pcrf.client.api;

import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.model.SubnetKeyRequest;
import org.cyberix.softwlc.pcrf.client.tools.ApiClient;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;

/**
 * Service caches of the PCRF.
 */
public class ServiceApi {

    private final ApiClient apiClient;

    public ServiceApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * POST /subnet/evict: drops the given subnets from the PCRF's cache, so that they are read
     * again from the database.
     */
    public Reply evictSubnet(SubnetKeyRequest request) throws ApiException {
        return apiClient.invokeAPI("POST", "/subnet/evict", request, Reply.class);
    }
}
