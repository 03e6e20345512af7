/*
 * Holds one client request with its id, headers and session, and routes its answer or error back
 * through the ApiSession under that id. Cancellation is a one-shot flag that hands this context to
 * the request handler.
 */
package org.cyberix.softwlc.notification.service.object;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.handler.RequestHandler;
import org.jooq.tools.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request context implementation object
 *
 * @param <RQ> request type
 * @param <RS> response type
 */
public class RequestContextImpl<RQ extends Request<RS>, RS extends Response> implements RequestContext<RQ, RS>
{
    private static final Logger log = LoggerFactory.getLogger(RequestContextImpl.class);

    private final long requestId;

    private final Map<String, Object> headers;

    private final RQ request;

    private final ApiSession apiSession;

    private final RequestHandler<RQ, RS> requestHandler;

    private final AtomicBoolean cancelled = new AtomicBoolean();

    public RequestContextImpl(long requestId, Map<String, Object> headers, RQ request, ApiSession apiSession, RequestHandler<RQ, RS> requestHandler)
    {
        this.requestId = requestId;
        this.headers = headers;
        this.request = request;
        this.apiSession = apiSession;
        this.requestHandler = requestHandler;
    }

    @Override
    public Map<String, Object> getHeaders()
    {
        return headers;
    }

    @Override
    public RQ getRequest()
    {
        return request;
    }

    @Override
    public ApiSession getApiSession()
    {
        return apiSession;
    }

    @Override
    public void sendResponse(RS response)
    {
        // Only the logged text is cut to at most 500 characters; the full response is still sent.
        final String truncated = StringUtils.abbreviate(response.toString(), 500);
        log.debug("sending response to id#{}: {}", requestId, truncated);
        // ApiSession drops this id from its pending-request map before sending, so closing the
        // session later will not cancel an answered request.
        apiSession.sendResponse(requestId, response);
    }

    @Override
    public void sendError(NgwException error)
    {
        apiSession.sendError(requestId, error);
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled.get();
    }

    @Override
    public void cancelRequest()
    {
        // compareAndSet lets only the first of repeated or concurrent calls, such as one from
        // ApiSession.close, reach requestHandler.cancel.
        if (cancelled.compareAndSet(false, true))
        {
            requestHandler.cancel(this);
        }
    }
}
