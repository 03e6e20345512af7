/*
 * Implements the charge contract on top of an injected Spring RestTemplate that both methods
 * share. charge sends the request as the POST body to a fixed relative path and returns the parsed
 * reply with its status. destroy shuts down the Apache HttpComponents request factory behind that
 * template when one is in use.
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
    /**
     * Relative path; the injected template's own URI handling decides which host it reaches.
     */
    private static final String CHARGE_URI = "/charge";
    private final RestTemplate restTemplate;

    public UgwClientImpl(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public ResponseEntity<ChargeResponse> charge(ChargeRequest request) {
        // Errors from the HTTP exchange are not caught here and reach the caller.
        return restTemplate.postForEntity(CHARGE_URI, request, ChargeResponse.class);
    }

    @Override
    public void destroy() {
        ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
        // Any other factory type is left alone, so destroy then does nothing.
        if (requestFactory instanceof HttpComponentsClientHttpRequestFactory httpRequestFactory) {
            try {
                httpRequestFactory.destroy();
                logger.info("Old RTK-UGW connection manager was successfully destroyed");
            } catch (Exception e) {
                // The exception is logged without its details and swallowed, so destroy never
                // throws.
                logger.error("Could not destroy old RTK-UGW connection manager");
            }
        }
    }
}
