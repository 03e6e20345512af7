/*
 * Value key for one run of a scheduled job, made of scheduler id, job name and execution time.
 * equals and hashCode both cover all three fields, so two keys match only when each field matches.
 * The fields stay settable, so changing one while the object sits in a hash set or map breaks
 * lookup.
 */
package org.cyberix.softwlc.executor.dto.schedule;

import java.util.Objects;

/**
 * Identifies one run of a scheduled job: the scheduler id, the job name and the fire time.
 */
public class JobIdentity {

    private String schedulerId;
    private String jobName;
    private Long executionTime;

    public String getSchedulerId() {
        return schedulerId;
    }

    public void setSchedulerId(String schedulerId) {
        this.schedulerId = schedulerId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public Long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Long executionTime) {
        this.executionTime = executionTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof, not a class check, so a subclass instance can equal a JobIdentity.
        if (!(o instanceof JobIdentity)) {
            return false;
        }
        JobIdentity that = (JobIdentity) o;
        // Objects.equals treats two nulls as equal, so two identities with no job name and equal
        // other fields match.
        return Objects.equals(schedulerId, that.schedulerId) && Objects.equals(jobName, that.jobName)
                && Objects.equals(executionTime, that.executionTime);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects always hash alike.
        return Objects.hash(schedulerId, jobName, executionTime);
    }
}
