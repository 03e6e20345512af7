/*
 * Jackson-bound holder for a JSON object whose messages array maps to SkkMessageStatus entries.
 * Null fields are left out when writing, and unknown properties are ignored when reading. The copy
 * constructor shares the source's list instance rather than building a new list.
 */
package org.cyberix.softwlc.notification.service.object.skk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SkkMessages {

  @JsonProperty("messages")
  private List<SkkMessageStatus> messages = new ArrayList<>();

  public SkkMessages(SkkMessages skkMessages) {
    this.messages = skkMessages.getMessages();
  }

  public SkkMessages() {
  }

  public List<SkkMessageStatus> getMessages() {
    return messages;
  }

  @JsonProperty("messages")
  public void setMessages(List<SkkMessageStatus> messages) {
    this.messages = messages;
  }
}
