package org.cyberix.softwlc.jobs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One run of a schedule: the scheduler id, the job name and the fire time in ms.
 */
public class JobIdentity {

    @JsonProperty("schedulerId")
    private String schedulerId;
    @JsonProperty("jobName")
    private String jobName;
    @JsonProperty("executionTime")
    private Long executionTime;

    public JobIdentity schedulerId(String schedulerId) {
        this.schedulerId = schedulerId;
        return this;
    }

    public JobIdentity jobName(String jobName) {
        this.jobName = jobName;
        return this;
    }

    public JobIdentity executionTime(Long executionTime) {
        this.executionTime = executionTime;
        return this;
    }

    @Override
    public String toString() {
        return "{schedulerId=" + schedulerId + ", jobName=" + jobName + ", executionTime=" + executionTime + "}";
    }
}
