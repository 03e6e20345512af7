package org.cyberix.softwlc.notification.api;

import org.json.JSONObject;

/**
 * Anything that travels over the gateway protocol as a JSON object.
 */
public interface Message {
  JSONObject toJson();
}
