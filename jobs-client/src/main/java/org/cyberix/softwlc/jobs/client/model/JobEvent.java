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
    @JsonProperty("result")
    private Map<String, Object> result;
}
