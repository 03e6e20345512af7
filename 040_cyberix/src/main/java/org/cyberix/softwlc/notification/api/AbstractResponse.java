package org.cyberix.softwlc.notification.api;

import org.json.JSONObject;

/**
 * Base of replies; subclasses add their fields to the fresh object returned here.
 */
public abstract class AbstractResponse implements Response {

  @Override
  public JSONObject toJson() {
    return new JSONObject();
  }
}
