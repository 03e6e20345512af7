/*
 * Mutable request bean for one job run. It holds the job name, the scheduler id, a boxed execution
 * time and a list of named parameters. The parameter list starts empty rather than null.
 */
package org.cyberix.softwlc.executor.dto.schedule;

import java.util.ArrayList;
import java.util.List;

/**
 * A job run request as the scheduler posts it.
 */
public class JobParams {

    private String jobName;
    private String schedulerId;
    /**
     * Boxed, so it is null when the request does not set it.
     */
    private Long executionTime;
    /**
     * Starts empty, so getParameters returns a list unless setParameters is given null.
     */
    private List<Parameter> parameters = new ArrayList<>();

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getSchedulerId() {
        return schedulerId;
    }

    public void setSchedulerId(String schedulerId) {
        this.schedulerId = schedulerId;
    }

    public Long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Long executionTime) {
        this.executionTime = executionTime;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }
}
