/*
 * Mutable bean for one run of a scheduled job. It holds a numeric id, the job id as text, a Spring
 * Batch status, the run time as a SQL timestamp, a failure text and a result map keyed by name.
 * Nothing is checked or defaulted, so every field may be null.
 */
package org.cyberix.softwlc.executor.database.pojo;

import java.sql.Timestamp;
import java.util.Map;

import org.springframework.batch.core.BatchStatus;

/**
 * One run of a scheduled job, with the result its steps left (output, attachment, subject, body).
 */
public class JobEvent {

    private Integer id;
    private String jobId;
    /**
     * Spring Batch's own enum, so it takes values such as COMPLETED or FAILED.
     */
    private BatchStatus status;
    private Timestamp executionDate;
    private String failureReason;
    /**
     * Values are typed Object, so readers must know the type stored under each key and cast it.
     */
    private Map<String, Object> result;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public BatchStatus getStatus() {
        return status;
    }

    public void setStatus(BatchStatus status) {
        this.status = status;
    }

    public Timestamp getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(Timestamp executionDate) {
        this.executionDate = executionDate;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }
}
