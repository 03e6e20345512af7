/*
 * Holds the reply to a guest check-in: a numeric code and an array of message texts, both required
 * when read. Jackson reads it through the annotated constructor and writes the fields directly in
 * index order, because getters are not auto-detected.
 */
package org.cyberix.softwlc.ted.client.entity.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Ответ сервисной операции регистрации гостя (CheckIn).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckInResponse {

  @JsonProperty(index = 1)
  private int code;

  @JsonProperty(index = 2)
  private String[] messages;

  /**
   * Both properties are required, so a reply that lacks either one fails to deserialize and does
   * not fall back to a default.
   */
  public CheckInResponse(
      @JsonProperty(value = "code", required = true) int code,
      @JsonProperty(value = "messages", required = true) String[] messages) {
    this.code = code;
    this.messages = messages;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public void setMessages(String[] messages) {
    this.messages = messages;
  }
}
