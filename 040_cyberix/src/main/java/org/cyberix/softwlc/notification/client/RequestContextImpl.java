/*
 * Pending-request record kept by NgwClient. It ties the request id and the request to the caller's
 * callback. Each reply or error is wrapped in a ResponseContext before it is passed on.
 */
package org.cyberix.softwlc.notification.client;

import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.exception.NgwException;

class RequestContextImpl<RQ extends Request<RS>, RS extends Response> implements RequestContext<RQ> {
  private final RQ request;
  private final ResponseCallback<RQ, RS> handler;
  private final long id;
  private final NgwClient ngwClient;
  /**
   * Volatile because the sending thread sets PROCESSING, the reply thread sets COMPLETED and any
   * caller of cancel sets CANCELED.
   */
  private volatile State state;

  RequestContextImpl(NgwClient ngwClient, long id, RQ request,
                     ResponseCallback<RQ, RS> handler) {
    this.ngwClient = ngwClient;
    this.id = id;
    this.request = request;
    this.handler = handler;
    this.state = State.NEW;
  }

  @Override
  public RQ getRequest() {
    return request;
  }

  @Override
  public void cancel(StatusCode code) {
    // The state becomes CANCELED even when the request was already answered. cancelRequest acts
    // only if the id is still pending.
    state = State.CANCELED;
    ngwClient.cancelRequest(id, code);
  }

  @Override
  public State getState() {
    return state;
  }

  void setState(State state) {
    this.state = state;
  }

  @Override
  public long getId() {
    return id;
  }


  boolean handleResponse(RS response) {
    ResponseContext<RQ, RS> respContext = new ResponseContext<>(request, response);
    return callHandler(respContext);
  }

  boolean handleError(NgwException error) {
    ResponseContext<RQ, RS> respContext = new ResponseContext<>(request, error);
    return callHandler(respContext);
  }

  /**
   * With no callback given (a null answerHandler), the result is dropped and false is returned.
   */
  private boolean callHandler(ResponseContext<RQ, RS> respContext) {
    if (handler != null) {
      handler.onResult(respContext);
      return true;
    } else {
      return false;
    }
  }
}
