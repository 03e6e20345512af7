/*
 * An unchecked exception that carries a message together with the HTTP status to report, read back
 * through getHttpStatus.
 */
package org.cyberix.softwlc.doors.exception;

import org.springframework.http.HttpStatus;

public class CustomException extends RuntimeException {
  private final HttpStatus httpStatus;

  public CustomException(String message, HttpStatus httpStatus) {
    super(message);
    this.httpStatus = httpStatus;
  }

  public HttpStatus getHttpStatus() {
    return httpStatus;
  }
}
