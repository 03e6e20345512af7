package org.cyberix.softwlc.jobs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One value of a job parameter; the type tells the executor how to read it.
 */
public class Value {

    @JsonProperty("type")
    private String type;
    @JsonProperty("value")
    private String value;

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
