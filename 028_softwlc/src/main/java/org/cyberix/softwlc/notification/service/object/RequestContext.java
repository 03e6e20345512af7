package org.cyberix.softwlc.notification.service.object;

import java.util.Map;

import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.exception.NgwException;

/**
 * Request construct
 *
 * @param <RQ> request type
 * @param <RS> response type
 */
public interface RequestContext<RQ extends Request<RS>, RS extends Response>
{
    /**
     * Returns headers
     */
    Map<String, Object> getHeaders();

    /**
     * Returns request
     */
    RQ getRequest();

    /**
     * Returns Api session
     */
    ApiSession getApiSession();

    /**
     * Send response to client
     */
    void sendResponse(RS response);

    /**
     * Send error to client
     */
    void sendError(NgwException ex);

    /**
     * Check if request was cancelled
     */
    boolean isCancelled();

    /**
     * Cancel request
     */
    void cancelRequest();
}
