/*
 * Error reply body. The status is fixed to STATUS_FAIL, and the given message is serialized
 * straight from the private field because field visibility is ANY.
 */
package org.cyberix.softwlc.doors.bean;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import org.cyberix.softwlc.doors.constants.LiteralConstants;

/**
 * Статус выполнения запроса: ошибка.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class FailStatusResponse extends StatusResponse {
  private String error;

  public FailStatusResponse(String error) {
    super(LiteralConstants.STATUS_FAIL);
    this.error = error;
  }

  public String getError() {
    return error;
  }
}
