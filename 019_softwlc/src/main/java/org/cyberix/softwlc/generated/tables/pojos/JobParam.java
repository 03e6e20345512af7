/*
 * Immutable, serializable copy of one job_param row: its id, the job_id it belongs to and the
 * parameter name. Values are fixed at construction and read only through getters, and equality is
 * object identity.
 */
package org.cyberix.softwlc.generated.tables.pojos;

import java.io.Serializable;

/**
 * Параметры для задачи.
 */
public class JobParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer id;
    private final String  jobId;
    private final String  paramName;

    /**
     * Copies the three fields from value; a null value throws NullPointerException.
     */
    public JobParam(JobParam value) {
        this.id = value.id;
        this.jobId = value.jobId;
        this.paramName = value.paramName;
    }

    public JobParam(
        Integer id,
        String  jobId,
        String  paramName
    ) {
        this.id = id;
        this.jobId = jobId;
        this.paramName = paramName;
    }

    /**
     * Getter for <code>job_param.id</code>.
     */
    public Integer getId() {
        return this.id;
    }

    /**
     * Getter for <code>job_param.job_id</code>.
     */
    public String getJobId() {
        return this.jobId;
    }

    /**
     * Getter for <code>job_param.param_name</code>.
     */
    public String getParamName() {
        return this.paramName;
    }

    @Override
    public String toString() {
        // Prints id, jobId and paramName in column order, so id 2 for job j1 with name limit
        // prints JobParam (2, j1, limit).
        StringBuilder sb = new StringBuilder("JobParam (");

        sb.append(id);
        sb.append(", ").append(jobId);
        sb.append(", ").append(paramName);

        sb.append(")");
        return sb.toString();
    }
}
