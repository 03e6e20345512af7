/*
 * Maps the numeric error codes 1 through 9 returned by smsc.ru to constants carrying readable
 * text.
 */
package org.cyberix.softwlc.notification.service.sms.http.smsc;

import java.util.Map;

import org.cyberix.softwlc.notification.EnumUtils;

/**
 * Error codes, which returned from smsc.ru.
 *
 */
public enum SmscError {

  PARAM_ERROR(1, "Invalid request parameters"),
  LOGIN_INVALID(2, "Login or password are not valid"),
  BILLING_ERROR(3, "Not enough money"),
  IP_LOCKED(4, "IP address is blocked"),
  DATE_INVALID(5, "Incorrect date format"),
  MESSAGE_FORBIDDEN(6, "Message may contain offensive or obscene words or messages number exceeded "
      + "or the sender id is not valid"),
  PHONE_INVALID(7, "Invalid phone number format"),
  DELIVERY_FAILED(8, "Unable to deliver the message"),
  DUPLICATE_ERROR(9, "Too many messages with the same content were sent");

  /**
   * Built once when the class loads and keyed by each constant's index, so fromIndex is a single
   * map lookup.
   */
  private static final Map<Integer, SmscError> ALL = EnumUtils.collectToMap(values(), SmscError::getIndex);

  /**
   * Returns the constant for an index and throws IllegalArgumentException for any value outside 1
   * to 9, including 0 and negatives; SMSCGate passes the absolute value of the gateway's reply
   * code.
   */
  public static SmscError fromIndex(final int index) {
    final SmscError status = ALL.get(index);

    if (status != null) {
      return status;
    }

    throw new IllegalArgumentException("Unknown index supplied: " + index);
  }

  private final int index;
  private final String text;

  public int getIndex() {
    return index;
  }

  public String getText() {
    return text;
  }

  SmscError(final int index, final String text) {
    this.index = index;
    this.text = text;
  }

}
