/*
 * Immutable, serializable snapshot of one event row: its id, batch and job identifiers, status,
 * execution time and failure reason. Values are set once through either constructor and read back
 * through getters. There are no setters, and with no equals or hashCode, two instances are equal
 * only if they are the same object.
 */
package org.cyberix.softwlc.generated.tables.pojos;

import java.io.Serializable;
import java.sql.Timestamp;

public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer   id;
    private final String    batchId;
    private final String    jobId;
    private final String    status;
    private final Timestamp executionDate;
    private final String    failureReason;

    /**
     * Copies each field from value, which must not be null. The Timestamp object is shared rather
     * than duplicated, so a change made to it through one instance shows in the other.
     */
    public Event(Event value) {
        this.id = value.id;
        this.batchId = value.batchId;
        this.jobId = value.jobId;
        this.status = value.status;
        this.executionDate = value.executionDate;
        this.failureReason = value.failureReason;
    }

    /**
     * Arguments follow the column order, and none is checked, so any of them may be null.
     */
    public Event(
        Integer   id,
        String    batchId,
        String    jobId,
        String    status,
        Timestamp executionDate,
        String    failureReason
    ) {
        this.id = id;
        this.batchId = batchId;
        this.jobId = jobId;
        this.status = status;
        this.executionDate = executionDate;
        this.failureReason = failureReason;
    }

    /**
     * Getter for <code>event.id</code>.
     */
    public Integer getId() {
        return this.id;
    }

    /**
     * Getter for <code>event.batch_id</code>.
     */
    public String getBatchId() {
        return this.batchId;
    }

    /**
     * Getter for <code>event.job_id</code>.
     */
    public String getJobId() {
        return this.jobId;
    }

    /**
     * Getter for <code>event.status</code>.
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * Getter for <code>event.execution_date</code>.
     */
    public Timestamp getExecutionDate() {
        // Returns the stored Timestamp itself, so a caller that mutates it changes this event's
        // value.
        return this.executionDate;
    }

    /**
     * Getter for <code>event.failure_reason</code>.
     */
    public String getFailureReason() {
        return this.failureReason;
    }

    @Override
    public String toString() {
        // Fields print in column order separated by commas, and StringBuilder writes null fields
        // as null; an event with id 7, status ok and nothing else set prints as Event (7, null,
        // null, ok, null, null).
        StringBuilder sb = new StringBuilder("Event (");

        sb.append(id);
        sb.append(", ").append(batchId);
        sb.append(", ").append(jobId);
        sb.append(", ").append(status);
        sb.append(", ").append(executionDate);
        sb.append(", ").append(failureReason);

        sb.append(")");
        return sb.toString();
    }
}
