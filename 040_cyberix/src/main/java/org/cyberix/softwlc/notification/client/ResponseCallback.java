package org.cyberix.softwlc.notification.client;

import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;

/**
 * Receives the reply, or the error, of an asynchronously sent request.
 */
@FunctionalInterface
public interface ResponseCallback<RQ extends Request<RS>, RS extends Response> {
  void onResult(ResponseContext<RQ, RS> context);
}
