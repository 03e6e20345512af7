/*
 * A request message that builds its own typed response from the reply's JSON data.
 */
package org.cyberix.softwlc.notification.api;

import org.json.JSONObject;

public interface Request<T extends Response> extends Message {
  T createResponse(JSONObject responseData);
}
