/*
 * Immutable, serializable copy of one job_batch row, holding its id, scheduler id and name,
 * readable only through getters. It shares its simple name with the table class in the parent
 * package, so code using both must qualify one of them.
 */
package org.cyberix.softwlc.generated.tables.pojos;

import java.io.Serializable;

/**
 * Контейнер с запусками скриптов.
 */
public class JobBatch implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer id;
    private final String  schedulerId;
    private final String  name;

    /**
     * Copies the three fields from value, which must not be null.
     */
    public JobBatch(JobBatch value) {
        this.id = value.id;
        this.schedulerId = value.schedulerId;
        this.name = value.name;
    }

    public JobBatch(
        Integer id,
        String  schedulerId,
        String  name
    ) {
        this.id = id;
        this.schedulerId = schedulerId;
        this.name = name;
    }

    /**
     * Getter for <code>job_batch.id</code>.
     */
    public Integer getId() {
        return this.id;
    }

    /**
     * Getter for <code>job_batch.scheduler_id</code>.
     */
    public String getSchedulerId() {
        return this.schedulerId;
    }

    /**
     * Getter for <code>job_batch.name</code>.
     */
    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        // Prints the fields in column order; a batch with id 5, a null schedulerId and name
        // nightly prints JobBatch (5, null, nightly).
        StringBuilder sb = new StringBuilder("JobBatch (");

        sb.append(id);
        sb.append(", ").append(schedulerId);
        sb.append(", ").append(name);

        sb.append(")");
        return sb.toString();
    }
}
