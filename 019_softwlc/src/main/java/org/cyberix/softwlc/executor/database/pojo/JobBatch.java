/*
 * Mutable bean for a scheduled job kept once per scheduler id. It holds the job's name, its
 * parameters grouped by name and its list of runs as JobEvent objects. Getters return the stored
 * references, and unset fields stay null.
 */
package org.cyberix.softwlc.executor.database.pojo;

import java.util.List;
import java.util.Map;

import org.cyberix.softwlc.executor.dto.schedule.Value;

/**
 * A scheduled job as stored once per scheduler id: its name, parameters and runs.
 */
public class JobBatch {

    private String schedulerId;
    private String name;
    /**
     * Maps each parameter name to its typed values, the same pairing a Parameter carries as a name
     * and a list.
     */
    private Map<String, List<Value>> params;
    /**
     * Each element is one run of this job.
     */
    private List<JobEvent> events;

    public String getSchedulerId() {
        return schedulerId;
    }

    public void setSchedulerId(String schedulerId) {
        this.schedulerId = schedulerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, List<Value>> getParams() {
        return params;
    }

    public void setParams(Map<String, List<Value>> params) {
        this.params = params;
    }

    public List<JobEvent> getEvents() {
        return events;
    }

    public void setEvents(List<JobEvent> events) {
        this.events = events;
    }
}
