/*
 * Cancels another pending request in the same API session. The session removes the request with
 * the given id and returns its context, and the handler then tells that context to cancel.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.general.CancelRequest;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.ApiSession;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.json.JSONObject;

@AsyncHandler(request = "cancel")
public final class CancelRequestHandler implements RequestHandler<CancelRequest, Response> {

    @Override
    public void processRequest(RequestContext<CancelRequest, Response> context) {
        CancelRequest request = context.getRequest();
        long requestIdToCancel = request.getRequestIdToCancel();
        ApiSession apiSession = context.getApiSession();
        RequestContext<?, ?> requestToCancel = apiSession.cancelRequest(requestIdToCancel);
        // A null result means the session has no request with this id, and in that case nothing
        // happens.
        if (requestToCancel != null) {
            requestToCancel.cancelRequest();
        }
    }

    @Override
    public CancelRequest getInstanceOfRequest(JSONObject jsonObject) {
        return new CancelRequest(jsonObject);
    }
}
