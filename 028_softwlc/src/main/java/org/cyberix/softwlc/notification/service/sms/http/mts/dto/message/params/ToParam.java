/*
 * Describes one recipient: the phone number, exchanged as "msisdn", and a message identifier,
 * exchanged as "message_id". There is only the implicit no-argument constructor, so both values
 * are set through setters, either by Jackson or by calling code.
 */
package org.cyberix.softwlc.notification.service.sms.http.mts.dto.message.params;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ToParam {
    @JsonProperty(value = "message_id")
    private String messageId;
    @JsonProperty(value = "msisdn")
    private String phoneNumber;

    public String getMessageId() {
        return messageId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @JsonProperty(value = "message_id")
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @JsonProperty(value = "msisdn")
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
