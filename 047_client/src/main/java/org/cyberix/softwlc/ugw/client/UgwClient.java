/*
 * Contract for posting a charge request to the remote service and for releasing the connection
 * resources behind it.
 */
package org.cyberix.softwlc.ugw.client;

import org.cyberix.softwlc.ugw.client.entity.request.ChargeRequest;
import org.cyberix.softwlc.ugw.client.entity.response.ChargeResponse;
import org.springframework.http.ResponseEntity;

/**
 * Sends charge to RTK-UGW
 */
public interface UgwClient {
    ResponseEntity<ChargeResponse> charge(ChargeRequest chargeRequest);

    void destroy();
}
