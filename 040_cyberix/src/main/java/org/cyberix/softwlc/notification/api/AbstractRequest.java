package org.cyberix.softwlc.notification.api;

import org.cyberix.softwlc.notification.NgwRequestMapping;
import org.json.JSONObject;

/**
 * Base of requests; subclasses add their fields to the fresh object returned here.
 */
public abstract class AbstractRequest<R extends Response> implements Request<R> {

  private static final NgwRequestMapping MAPPING = new NgwRequestMapping();

  @Override
  public JSONObject toJson() {
    return new JSONObject();
  }

  /**
   * Wire method name of this request, as registered in {@link NgwRequestMapping}.
   */
  public String getNgwRequestCommand() {
    return MAPPING.getMethodName(this);
  }
}
