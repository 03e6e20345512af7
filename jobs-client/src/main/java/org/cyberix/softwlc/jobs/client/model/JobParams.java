/*
 * Carries a job run request to the executor. Callers build it with setters, and Jackson serializes
 * it by the JSON names on the fields. Only the scheduler id can be read back, and toString gives a
 * one-line form for logs.
 */
package org.cyberix.softwlc.jobs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A job run request: the executor's job name, the schedule it came from, the fire time in ms and
 * the parameters.
 */
public class JobParams {

    @JsonProperty("jobName")
    private String jobName;
    @JsonProperty("schedulerId")
    private String schedulerId;
    @JsonProperty("executionTime")
    private Long executionTime;
    /**
     * Starts as an empty list, so a request built without parameters sends [] and not null;
     * setParameters can still replace the list.
     */
    @JsonProperty("parameters")
    private List<Parameter> parameters = new ArrayList<>();

    public String getSchedulerId() {
        return schedulerId;
    }

    public void setSchedulerId(String schedulerId) {
        this.schedulerId = schedulerId;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setExecutionTime(Long executionTime) {
        this.executionTime = executionTime;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return "{jobName=" + jobName + ", schedulerId=" + schedulerId + ", executionTime=" + executionTime
                + ", parameters=" + parameters + "}";
    }
}
