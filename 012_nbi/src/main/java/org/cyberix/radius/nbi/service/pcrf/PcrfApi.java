package org.cyberix.radius.nbi.service.pcrf;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.pcrf.client.api.ServiceApi;
import org.cyberix.softwlc.pcrf.client.api.ShaperApi;
import org.cyberix.softwlc.pcrf.client.tools.ApiClient;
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

    public PcrfApi(@Value("${pcrf.url:http://localhost:7070}") String url) {
        if (StringUtils.isBlank(url)) {
            serviceApi = null;
            shaperApi = null;
        } else {
            ApiClient client = new ApiClient().setBasePath(url);
            serviceApi = new ServiceApi(client);
            shaperApi = new ShaperApi(client);
        }
    }

    public ServiceApi getServiceApi() {
        return serviceApi;
    }

    public ShaperApi getShaperApi() {
        return shaperApi;
    }
}
