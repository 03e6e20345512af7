/*
 * Handle for a sent request that exposes its id, request and state, and lets the caller cancel it
 * with an optional status code for the callback.
 */
package org.cyberix.softwlc.notification.client;

import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.api.Request;

public interface RequestContext<RQ extends Request<?>> {
  RQ getRequest();

  default void cancel() {
    cancel(null);
  }

  void cancel(StatusCode code);

  long getId();

  State getState();

  enum State {
    NEW, PROCESSING, COMPLETED, CANCELED;
  }


}
