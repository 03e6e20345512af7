/*
 * Sends each of five guest operations to the TED service as an HTTP POST of the request object and
 * maps the JSON reply into the matching response type. All five calls go through one injected
 * RestTemplate. The endpoint paths are relative, so that template must already supply the
 * service's base address. destroy() closes the template's Apache HttpComponents connection pool,
 * so calls made afterwards go through a closed client.
 */
package org.cyberix.softwlc.ted.client;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.ted.client.entity.request.CheckInRequest;
import org.cyberix.softwlc.ted.client.entity.request.CheckOutRequest;
import org.cyberix.softwlc.ted.client.entity.request.GuestChangeRequest;
import org.cyberix.softwlc.ted.client.entity.request.GuestChargeRequest;
import org.cyberix.softwlc.ted.client.entity.request.SearchRequest;
import org.cyberix.softwlc.ted.client.entity.response.CheckInResponse;
import org.cyberix.softwlc.ted.client.entity.response.CheckOutResponse;
import org.cyberix.softwlc.ted.client.entity.response.GuestChangeResponse;
import org.cyberix.softwlc.ted.client.entity.response.GuestChargeResponse;
import org.cyberix.softwlc.ted.client.entity.response.SearchResponse;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Реализация для {@link TedClient}.
 */
public class TedClientImpl implements TedClient {

    /**
     * A formatter logger takes printf-style arguments, although the messages below pass none.
     */
    private static final Logger logger = LogManager.getFormatterLogger(TedClientImpl.class);

    /**
     * Relative paths, one per operation, appended to the base address configured on the
     * RestTemplate.
     */
    private static final String CHECK_IN_URI = "/checkin";
    private static final String CHECK_OUT_URI = "/checkout";
    private static final String GUEST_CHANGE_URI = "/guestchange";
    private static final String CHARGE_URI = "/charge";
    private static final String SEARCH_URI = "/search";

    /**
     * Shared by every call and never replaced, so destroy() affects this instance for good.
     */
    private final RestTemplate restTemplate;

    public TedClientImpl(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public ResponseEntity<CheckInResponse> checkIn(CheckInRequest request) {
        // The returned entity carries the status, headers and deserialized body. Under the default
        // error handler, a 4xx or 5xx reply throws instead of being returned.
        return this.restTemplate.postForEntity(CHECK_IN_URI, request, CheckInResponse.class);
    }

    @Override
    public ResponseEntity<CheckOutResponse> checkOut(CheckOutRequest request) {
        return this.restTemplate.postForEntity(CHECK_OUT_URI, request, CheckOutResponse.class);
    }

    @Override
    public ResponseEntity<GuestChangeResponse> guestChange(GuestChangeRequest request) {
        return this.restTemplate.postForEntity(GUEST_CHANGE_URI, request, GuestChangeResponse.class);
    }

    @Override
    public ResponseEntity<GuestChargeResponse> charge(GuestChargeRequest request) {
        return this.restTemplate.postForEntity(CHARGE_URI, request, GuestChargeResponse.class);
    }

    @Override
    public ResponseEntity<SearchResponse> search(SearchRequest request) {
        return this.restTemplate.postForEntity(SEARCH_URI, request, SearchResponse.class);
    }

    @Override
    public void destroy() {
        // Only the Apache-based factory holds a pool to close. With any other factory this method
        // does nothing and logs nothing.
        ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
        if (requestFactory instanceof HttpComponentsClientHttpRequestFactory httpRequestFactory) {
            try {
                httpRequestFactory.destroy();
                logger.info("Old Ted connection manager was successfully destroyed");
            } catch (Exception e) {
                // The exception is swallowed and logged without its stack trace, so shutdown
                // carries on.
                logger.error("Could not destroy old Ted connection manager");
            }
        }
    }

}
