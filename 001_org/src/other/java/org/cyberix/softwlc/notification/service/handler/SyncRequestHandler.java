package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for synchronous request handlers.
 */
@Deprecated
public abstract class SyncRequestHandler<RQ extends Request<RS>, RS extends Response>
    implements RequestHandler<RQ, RS> {

  private static final Logger log = LoggerFactory.getLogger(SyncRequestHandler.class);

  /**
   * Sends exactly one reply per request, either the response or an error; final, so subclasses
   * only implement process.
   */
  @Override
  public final void processRequest(RequestContext<RQ, RS> context) {
    RS response;
    try {
      response = process(context);
    } catch (NgwException e) {
      context.sendError(e);
      return;
    } catch (Exception e) {
      log.error("Error during sending a message", e);
      context.sendError(new NgwException(StatusCode.FAILED, e));
      return;
    }

    context.sendResponse(response);
  }

  /**
   * Handles an incoming request.
   *
   * @param context context with available resources while processing
   * @return response returned to the client
   * @throws Exception on request processing errors
   */
  protected abstract RS process(RequestContext<RQ, ?> context) throws Exception;

  @Override
  public void cancel(RequestContext<RQ, RS> requestContext) {}
}
