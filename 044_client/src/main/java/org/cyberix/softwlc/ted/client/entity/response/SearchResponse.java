/*
 * Holds the result of a UserAccount lookup as a Jackson-mapped value. Jackson reads it through its
 * fields and builds it on input with the annotated constructor, skipping unknown properties. Only
 * swCode must be present, while swMessage and login may be absent and then stay null. On output,
 * null values are left out, so a reply without a login carries no login key at all.
 */
package org.cyberix.softwlc.ted.client.entity.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Ответ сервисной операции поиска объекта UserAccount в "Универсальном шлюзе"
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResponse {

  @JsonProperty(index = 1)
  private int swCode;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(index = 2)
  private String swMessage;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(index = 3)
  private String login;

  /**
   * Only swCode is required, and an absent optional value is passed in as null.
   */
  public SearchResponse(@JsonProperty(value = "swCode", required = true) int swCode,
      @JsonProperty(value = "message") String swMessage,
      @JsonProperty(value = "login") String login) {
    this.swCode = swCode;
    this.swMessage = swMessage;
    this.login = login;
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

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SearchResponse that = (SearchResponse) o;
    return swCode == that.swCode &&
        Objects.equals(swMessage, that.swMessage) &&
        Objects.equals(login, that.login);
  }

  @Override
  public int hashCode() {
    // Objects.hash accepts a null swMessage or login, so equal objects, including those with
    // nulls, get the same hash over the three fields equals compares.
    return Objects.hash(swCode, swMessage, login);
  }

  @Override
  public String toString() {
    return "SearchResponse{" +
        " swCode=" + swCode +
        ", swMessage='" + swMessage + '\'' +
        ", login='" + login + '\'' +
        '}';
  }
}
