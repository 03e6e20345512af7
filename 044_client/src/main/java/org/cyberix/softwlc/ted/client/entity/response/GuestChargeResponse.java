/*
 * Holds the result of a guest charge call as a Jackson-mapped value. Jackson reads and writes the
 * fields rather than the getters, and builds instances on input through the annotated constructor.
 * All three properties must be present in the input, and properties the class does not declare are
 * skipped. The index values fix the written order as swCode, swMessage, code.
 */
package org.cyberix.softwlc.ted.client.entity.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Ответ сервисной операции для гостевой учетной записи на «Универсальном шлюзе»
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GuestChargeResponse {

  @JsonProperty(index = 1)
  private int swCode;

  @JsonProperty(index = 2)
  private String swMessage;

  @JsonProperty(index = 3)
  private int code;

  /**
   * Marks swCode, swMessage and code as required creator properties, so Jackson rejects input
   * missing any of them rather than defaulting them to zero or null.
   */
  public GuestChargeResponse(
      @JsonProperty(value = "swCode", required = true) int swCode,
      @JsonProperty(value = "swMessage", required = true) String swMessage,
      @JsonProperty(value = "code", required = true) int code) {
    this.swCode = swCode;
    this.swMessage = swMessage;
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public int getSwCode() {
    return swCode;
  }

  public void setSwCode(int swCode) {
    this.swCode = swCode;
  }

  public String getSwMessage() {
    return swMessage;
  }

  public void setSwMessage(String swMessage) {
    this.swMessage = swMessage;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GuestChargeResponse that = (GuestChargeResponse) o;
    if (swCode != that.swCode) return false;
    if (code != that.code) return false;
    return Objects.equals(swMessage, that.swMessage);
  }

  @Override
  public int hashCode() {
    // Mixes the same fields as equals with a multiplier of 31, and a null swMessage adds 0; for
    // example, swCode 1, a null message and code 2 give 31*(31*1+0)+2 = 963.
    int result = swCode;
    result = 31 * result + (swMessage != null ? swMessage.hashCode() : 0);
    result = 31 * result + code;
    return result;
  }

  @Override
  public String toString() {
    return "GuestChargeResponse{" +
        " swCode=" + swCode +
        ", swMessage='" + swMessage + '\'' +
        ", code=" + code +
        '}';
  }
}
