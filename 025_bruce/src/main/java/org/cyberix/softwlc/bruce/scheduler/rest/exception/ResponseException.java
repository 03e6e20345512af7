package org.cyberix.softwlc.bruce.scheduler.rest.exception;

import org.springframework.http.HttpStatus;

/**
 * Error of a request with the HTTP status to answer; 500 unless given.
 */
public class ResponseException extends Exception {

  private final HttpStatus status;

  public ResponseException(final String message) {
    this(HttpStatus.INTERNAL_SERVER_ERROR, message);
  }

  public ResponseException(final HttpStatus status, final String message) {
    super(message);
    this.status = status;
  }

  public HttpStatus getStatus() {
    return status;
  }
}
