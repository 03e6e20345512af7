/*
 * Holds the message text, which is written to and read from JSON under the key "short_text" rather
 * than the field name. The no-argument constructor lets Jackson create the object before calling
 * the setter.
 */
package org.cyberix.softwlc.notification.service.sms.http.mts.dto.message.params;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentParam {
    @JsonProperty(value = "short_text")
    private String text;

    public ContentParam(String text) {
        this.text = text;
    }

    public ContentParam() {
    }

    public String getText() {
        return text;
    }

    @JsonProperty(value = "short_text")
    public void setText(String text) {
        this.text = text;
    }
}
