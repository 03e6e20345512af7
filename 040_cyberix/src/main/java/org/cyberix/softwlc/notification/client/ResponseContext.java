/*
 * Result handed to a request callback, holding the request plus either a response or an
 * NgwException, with isOk telling which one is set.
 */
package org.cyberix.softwlc.notification.client;

import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.exception.NgwException;

public class ResponseContext<RQ extends Request<RS>, RS extends Response> {
    private final RQ request;
    private RS response;
    private NgwException error;
    /**
     * Fixed by the constructor used: true with a response, false with an error.
     */
    private boolean isOk;

    public ResponseContext(RQ request, RS response) {
        this.request = request;
        this.response = response;
        this.isOk = true;
    }

    /**
     * The response stays null here, so callers check isOk before calling getResponse.
     */
    public ResponseContext(RQ request, NgwException error) {
        this.request = request;
        this.error = error;
        this.isOk = false;
    }

    public RQ getRequest() {
        return request;
    }

    public RS getResponse() {
        return response;
    }

    public NgwException getError() {
        return error;
    }

    public boolean isOk() {
        return isOk;
    }
}
