/*
 * Holds the delivery callback records parsed from a JSON body whose array sits under "items".
 * Unknown top-level keys are skipped, and Jackson builds it through the no-argument constructor.
 */
package org.cyberix.softwlc.notification.service.sms.http.mts.dto.callback;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MtsCallbackDto {

    @JsonProperty(value = "items")
    private List<MtsCallbackItem> callbacks = new ArrayList<>();

    public MtsCallbackDto(List<MtsCallbackItem> callbacks) {
        // Stores the caller's list reference as is, so passing null replaces the empty default
        // list.
        this.callbacks = callbacks;
    }

    public MtsCallbackDto() {
    }

    public List<MtsCallbackItem> getCallbacks() {
        return callbacks;
    }
}
