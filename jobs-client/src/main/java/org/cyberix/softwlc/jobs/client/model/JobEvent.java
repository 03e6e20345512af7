/*
 * Carries one entry of a schedule's run history as the executor returns it: the run id, job id,
 * status, execution time, failure reason and result map. Jackson fills the fields by their JSON
 * names; callers get only getters.
 */
package org.cyberix.softwlc.jobs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;

/**
 * One run of a schedule in the executor's history, with the result its steps left.
 */
public class JobEvent {

    @JsonProperty("id")
    private Integer id;
    @JsonProperty("jobId")
    private String jobId;
    @JsonProperty("status")
    private String status;
    @JsonProperty("executionDate")
    private Date executionDate;
    @JsonProperty("failureReason")
    private String failureReason;
    /**
     * A free-form map whose keys depend on the job; Jackson reads nested JSON objects in it as
     * maps and arrays as lists.
     */
    @JsonProperty("result")
    private Map<String, Object> result;

    public Integer getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    /**
     * Gives a one-line form for logs, with the result map printed as Map.toString renders it.
     */
    @Override
    public String toString() {
        return "{id=" + id + ", jobId=" + jobId + ", status=" + status + ", executionDate=" + executionDate
                + ", failureReason=" + failureReason + ", result=" + result + "}";
    }
}
