package org.cyberix.softwlc.bruce.scheduler.common.errors;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One error of a request: the exception's simple name and the message.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class BruceError {

  private final String type;

  private final String message;

  public BruceError(final String type, final String message) {
    this.type = type;
    this.message = message;
  }

  public String getType() {
    return type;
  }

  public String getMessage() {
    return message;
  }
}
