/*
 * A read-only view of one job's last status as the executor returns it; Jackson sets the fields by
 * name.
 */
package org.cyberix.softwlc.jobs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Last known status of a schedule's job; jobId is the scheduler id.
 */
public class JobStatus {

    @JsonProperty("jobId")
    private String jobId;
    @JsonProperty("status")
    private String status;
    /**
     * Stays null when the reply has no "reason" field.
     */
    @JsonProperty("reason")
    private String reason;

    public String getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "{jobId=" + jobId + ", status=" + status + ", reason=" + reason + "}";
    }
}
