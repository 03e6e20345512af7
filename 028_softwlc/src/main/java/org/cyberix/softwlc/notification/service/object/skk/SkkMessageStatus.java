/*
 * Jackson bean for one message status read from SKK or written back. Null fields are left out on
 * write, and unknown properties are skipped on read, so new fields in SKK replies do not fail
 * parsing.
 */
package org.cyberix.softwlc.notification.service.object.skk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDateTime;

/**
 * The status of one message as SKK reports it; the date is ISO-8601 without zone.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SkkMessageStatus {

  private String messageId;
  private String status;
  private String description;
  /**
   * The jsr310 serializer and deserializer handle statusDate by themselves, in ISO-8601 form with
   * a date and time but no offset, without needing a module registered on the mapper.
   */
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  private LocalDateTime statusDate;

  public String getMessageId() {
    return messageId;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Null when the reply had no statusDate. On write, such a field is left out because of NON_NULL.
   */
  public LocalDateTime getStatusDate() {
    return statusDate;
  }

  public void setStatusDate(LocalDateTime statusDate) {
    this.statusDate = statusDate;
  }
}
