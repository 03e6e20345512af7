/*
 * Holds the check-out reply, one required numeric code; Jackson builds it through the constructor
 * and, with getter detection off, serializes the field itself.
 */
package org.cyberix.softwlc.ted.client.entity.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Ответ сервисной операции выезда гостя (CheckOut).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckOutResponse {

  @JsonProperty(index = 1)
  private int code;

  /**
   * A reply without "code" fails to deserialize; unknown properties are skipped.
   */
  public CheckOutResponse(@JsonProperty(value = "code", required = true) int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }
}
