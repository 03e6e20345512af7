/*
 * Jackson reads the private status field directly, as fieldVisibility ANY allows, giving a body
 * such as {"status":"OK"}.
 */
package org.cyberix.softwlc.doors.bean;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StatusResponse {
  private String status;

  public StatusResponse(String status) {
    this.status = status;
  }

  public String getStatus() {
    return status;
  }
}
