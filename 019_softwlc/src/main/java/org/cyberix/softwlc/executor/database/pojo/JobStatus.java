/*
 * Mutable holder for a job's status and reason, keyed by a job id that is fixed once constructed.
 * The one-argument constructor leaves status and reason null for the setters to fill later.
 */
package org.cyberix.softwlc.executor.database.pojo;

/**
 * Last known status of a scheduled job; jobId is the scheduler id.
 */
public class JobStatus {

    private String jobId;
    private String status;
    private String reason;

    public JobStatus(String jobId) {
        this.jobId = jobId;
    }

    /**
     * Sets all three fields at once; neither status nor reason is checked.
     */
    public JobStatus(String jobId, String status, String reason) {
        this.jobId = jobId;
        this.status = status;
        this.reason = reason;
    }

    public String getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
