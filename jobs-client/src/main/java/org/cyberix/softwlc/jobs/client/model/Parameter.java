/*
 * Names one job parameter and its list of typed values for JSON. toString renders it as
 * name=[type:value, ...], e.g. days=[int:5].
 */
package org.cyberix.softwlc.jobs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A named job parameter with its typed values.
 */
public class Parameter {

    @JsonProperty("name")
    private String name;
    @JsonProperty("values")
    private List<Value> values;

    public void setName(String name) {
        this.name = name;
    }

    public void setValues(List<Value> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return name + "=" + values;
    }
}
