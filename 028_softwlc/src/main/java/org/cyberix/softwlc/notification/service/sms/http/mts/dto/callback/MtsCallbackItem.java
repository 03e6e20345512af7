/*
 * Carries one delivery callback record read from JSON: message identifiers, status, channel, part
 * count, two timestamps kept as raw strings, and a list of internal error codes. The annotations
 * map the snake_case JSON keys onto the fields, and any key not listed here is ignored.
 */
package org.cyberix.softwlc.notification.service.sms.http.mts.dto.callback;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MtsCallbackItem {

    @JsonProperty(value = "message_id")
    private String messageId;
    private String naming;
    /**
     * status, channel and totalParts are primitives, so a record that omits them reads as 0, which
     * cannot be told apart from an explicit 0.
     */
    private int status;
    private int channel;
    @JsonProperty(value = "total_parts")
    private int totalParts;
    @JsonProperty(value = "received_at")
    private String receivedAt;
    @JsonProperty(value = "event_at")
    private String eventAt;
    /**
     * Unlike the numeric fields, this stays null when the key is absent, so callers must check it
     * before iterating.
     */
    @JsonProperty(value = "internal_errors")
    private List<Integer> internalErrors;
    @JsonProperty(value = "internal_id")
    private String internalId;

    public MtsCallbackItem() {
    }

    public MtsCallbackItem(String messageId, String naming, int status, int channel, int totalParts, String receivedAt, String eventAt, List<Integer> internalErrors, String internalId) {
        this.messageId = messageId;
        this.naming = naming;
        this.status = status;
        this.channel = channel;
        this.totalParts = totalParts;
        this.receivedAt = receivedAt;
        this.eventAt = eventAt;
        this.internalErrors = internalErrors;
        this.internalId = internalId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getNaming() {
        return naming;
    }

    public int getStatus() {
        return status;
    }

    public int getChannel() {
        return channel;
    }

    public int getTotalParts() {
        return totalParts;
    }

    public String getReceivedAt() {
        return receivedAt;
    }

    public String getEventAt() {
        return eventAt;
    }

    public List<Integer> getInternalErrors() {
        return internalErrors;
    }

    public String getInternalId() {
        return internalId;
    }
}
