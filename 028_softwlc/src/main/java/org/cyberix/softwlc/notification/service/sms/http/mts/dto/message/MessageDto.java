/*
 * Wraps the outgoing message list, which serializes as a JSON object with one "messages" array.
 * Each entry pairs a sender, a list of recipients and a content block.
 */
package org.cyberix.softwlc.notification.service.sms.http.mts.dto.message;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.softwlc.notification.service.sms.http.mts.dto.message.params.MessageParam;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageDto {

    @JsonProperty(value = "messages")
    private List<MessageParam> messages = new ArrayList<>();

    public MessageDto(List<MessageParam> messages) {
        // Keeps the caller's list instance, so later changes to that list show up in the request,
        // and null replaces the empty default.
        this.messages = messages;
    }

    public MessageDto() {
    }

    public List<MessageParam> getMessages() {
        return messages;
    }

    @JsonProperty(value = "messages")
    public void setMessages(List<MessageParam> messages) {
        this.messages = messages;
    }
}
