/*
 * Holds the sender address, exchanged in JSON under "sms_address". It is either built directly
 * with the address, or created empty by Jackson and then filled through the annotated setter.
 */
package org.cyberix.softwlc.notification.service.sms.http.mts.dto.message.params;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FromParam {
    @JsonProperty(value = "sms_address")
    private String smsAddress;

    public FromParam(String smsAddress) {
        this.smsAddress = smsAddress;
    }

    public FromParam() {}

    public String getSmsAddress() {
        return smsAddress;
    }

    @JsonProperty(value = "sms_address")
    public void setSmsAddress(String smsAddress) {
        this.smsAddress = smsAddress;
    }

}
