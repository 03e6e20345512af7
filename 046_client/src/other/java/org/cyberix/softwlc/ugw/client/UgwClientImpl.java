/*
 * Sends charge requests over HTTP through an injected RestTemplate and later releases that
 * template's pooled connections. The template is shared state: charge depends on it being
 * configured with a base address, since the path is relative. destroy closes the request factory
 * only when it is the Apache HttpComponents kind.
 */
package org.cyberix.softwlc.ugw.client;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.ugw.client.entity.request.ChargeRequest;
import org.cyberix.softwlc.ugw.client.entity.response.ChargeResponse;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class UgwClientImpl implements UgwClient {
    private static final Logger logger = LogManager.getFormatterLogger(UgwClientImpl.class);
    private static final String  CHARGE_URI = "/charge";
    private final RestTemplate restTemplate;


    public UgwClientImpl(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public ResponseEntity<ChargeResponse> charge(ChargeRequest request) {
        // Returns the whole ResponseEntity so callers see status and headers as well as the parsed
        // ChargeResponse. With the default error handler, a 4xx or 5xx reply throws instead of
        // returning.
        return restTemplate.postForEntity(CHARGE_URI, request, ChargeResponse.class);
    }

    @Override
    public void destroy() {
        ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
        // Only an HttpComponents factory is closed. Any other factory is left untouched and
        // nothing is logged.
        if (requestFactory instanceof HttpComponentsClientHttpRequestFactory) {
            HttpComponentsClientHttpRequestFactory httpRequestFactory = (HttpComponentsClientHttpRequestFactory) requestFactory;
            try {
                httpRequestFactory.destroy();
                logger.info("Old RTK-UGW connection manager was successfully destroyed");
            } catch (Exception e) {
                logger.error("Could not destroy old RTK-UGW connection manager");
            }
        }
    }
}
