/*
 * Cancels an earlier request of the same API session by its id. The session hands back the
 * matching request context, and that context is then told to cancel itself.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.general.CancelRequest;
import org.cyberix.softwlc.notification.service.object.ApiSession;
import org.cyberix.softwlc.notification.service.object.RequestContext;

/**
 * Команда отмены запроса.
 */
public final class CancelRequestHandler implements RequestHandler<CancelRequest, Response> {
   @Override
   public void processRequest(RequestContext<CancelRequest, Response> context) {
      CancelRequest request = context.getRequest();
      long requestIdToCancel = request.getRequestIdToCancel();
      ApiSession apiSession = context.getApiSession();
      @SuppressWarnings("rawtypes")
      RequestContext requestToCancel = apiSession.cancelRequest(requestIdToCancel);
      // A null result means the session has no request under that id, so nothing is cancelled and
      // no error is reported.
      if (requestToCancel != null) {
         requestToCancel.cancelRequest();
      }
   }
}
