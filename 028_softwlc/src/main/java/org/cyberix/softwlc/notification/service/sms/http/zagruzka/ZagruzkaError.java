/*
 * Maps the numeric error codes in the SMS service's reply to readable texts, through a lookup map
 * built once when the enum loads.
 */
package org.cyberix.softwlc.notification.service.sms.http.zagruzka;

import java.util.Map;

import org.cyberix.softwlc.notification.EnumUtils;

public enum ZagruzkaError {
  PARAM_ERROR(400, "Invalid request parameters"),
  LOGIN_INVALID(401, "Login or password are not valid"),
  SERVICE_INACTIVE(403, "Service is inactive or login is not correct"),
  PHONE_INVALID(406, "Unable to send message to the specified number"),
  RATE_LIMIT(408, "Rate limit exceeded"),
  DUPLICATE_ERROR(409, "Too many messages with the same content were sent"),
  MESSAGE_FRAUD(423, "Message was not sent due to possibility of fraud"),
  UNKNOWN_ERROR(0, "Unknown error");

  /**
   * Built during static initialization after all constants exist, keyed by each constant's index.
   */
  private static final Map<Integer, ZagruzkaError> ALL = EnumUtils.collectToMap(values(), ZagruzkaError::getIndex);

  private final int index;
  private final String text;

  /**
   * For example fromIndex(409) returns DUPLICATE_ERROR. An index with no constant, such as 500,
   * throws IllegalArgumentException instead of returning null.
   */
  public static ZagruzkaError fromIndex(int index) {
    ZagruzkaError status = ALL.get(index);
    if (status == null) {
      throw new IllegalArgumentException("Unknown index supplied: " + index);
    }
    return status;
  }

  public int getIndex() {
    return index;
  }

  public String getText() {
    return text;
  }

  ZagruzkaError(int index, String text) {
    this.index = index;
    this.text = text;
  }
}
