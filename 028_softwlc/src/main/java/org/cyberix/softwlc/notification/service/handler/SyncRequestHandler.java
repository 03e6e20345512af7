package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Абстрактный класс, реализующий методы, которые требуются для представления результата обработки запроса на клиенте
 *
 * @param <RQ> входящий запрос
 * @param <RS> ответ на входящий запрос
 */
public abstract class SyncRequestHandler<RQ extends Request<RS>, RS extends Response>
    implements RequestHandler<RQ, RS> {
  private static final Logger log = LoggerFactory.getLogger(SyncRequestHandler.class);

  /**
   * Final so every handler answers exactly once: either the response or an error, never both.
   */
  @Override
  public final void processRequest(final RequestContext<RQ, RS> context) {
    final RS response;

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
   * Processes request and fabricates a response
   *
   * @param context request context
   * @throws Exception error during processing request
   */
  protected abstract RS process(RequestContext<RQ, ?> context) throws Exception;

  @Override
  public void cancel(final RequestContext<RQ, RS> requestContext) {
    // do nothing by default
  }
}
