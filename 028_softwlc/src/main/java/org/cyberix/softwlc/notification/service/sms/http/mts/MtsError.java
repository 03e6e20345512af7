package org.cyberix.softwlc.notification.service.sms.http.mts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The error body of an MTS reply; only its description is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MtsError {

    private String description;

    public MtsError() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
