/*
 * Holds one scheduled job definition, both as a MongoDB document in the scheduler collection and
 * as a JSON body; validation requires type, name, cron, domain and the parameter list. JSON output
 * drops null fields, and JSON input ignores unknown ones. The copy constructor gives an
 * independent object that can be changed freely, as the repository does before an example query.
 * equals and hashCode use every field plus the parent's result.
 */
package org.cyberix.softwlc.bruce.scheduler.common.scheduler;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.cyberix.softwlc.bruce.scheduler.mongodb.repository.IdProperty;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Шаблон задачи по расписанию.
 */
@Document(collection = "scheduler")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleTemplate extends IdProperty {

    @JsonProperty("type")
    @NotNull
    private ScheduledJobType type;

    @JsonProperty("name")
    @NotBlank
    private String name;

    @JsonProperty("cron")
    @NotBlank
    private String cron;

    /**
     * Primitive, so it is false when the JSON has no executeOnce key and can never be null.
     */
    @JsonProperty("executeOnce")
    private boolean executeOnce;

    @JsonProperty("domain")
    @Indexed
    @NotBlank
    private String domain;

    /**
     * Starts as an empty list, so a template built by the no-argument constructor or from JSON
     * without this key still passes the not-null check; the setter accepts any list, null
     * included.
     */
    @JsonProperty("parameters")
    @NotNull
    private List<Parameter> parameters = new ArrayList<>();

    @JsonProperty("creationTime")
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private Date creationTime;

    @JsonProperty("lastStartupTime")
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private Date lastStartupTime;

    /**
     * Конструктор копирования.
     *
     * @param template шаблон
     */
    public ScheduleTemplate(ScheduleTemplate template) {
        setId(template.getId());
        this.type = template.getType();
        this.name = template.getName();
        this.cron = template.getCron();
        this.executeOnce = template.isExecuteOnce();
        this.domain = template.getDomain();
        // The copy gets its own list holding the same Parameter elements: adding or removing
        // entries on one template leaves the other alone, but editing a shared element shows in
        // both. A null list on the source throws here.
        this.parameters.addAll(template.getParameters());
        // The Date references are shared, not cloned, so mutating a date through one template's
        // getter changes the other too.
        this.creationTime = template.creationTime;
        this.lastStartupTime = template.lastStartupTime;
    }

    /**
     * Пустой конструктор.
     */
    public ScheduleTemplate() {

    }

    public ScheduledJobType getType() {
        return type;
    }

    public void setType(final ScheduledJobType type) {
        this.type = type;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(final String cron) {
        this.cron = cron;
    }

    public boolean isExecuteOnce() {
        return executeOnce;
    }

    public void setExecuteOnce(final boolean executeOnce) {
        this.executeOnce = executeOnce;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(final String domain) {
        this.domain = domain;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(final List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(final Date creationTime) {
        this.creationTime = creationTime;
    }

    public Date getLastStartupTime() {
        return lastStartupTime;
    }

    public void setLastStartupTime(final Date lastStartupTime) {
        this.lastStartupTime = lastStartupTime;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Uses an exact class match rather than instanceof, so a subclass instance never equals a
        // plain template, even with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final ScheduleTemplate template = (ScheduleTemplate) o;
        return executeOnce == template.executeOnce && type == template.type && Objects.equals(name, template.name)
                && Objects.equals(cron, template.cron) && Objects.equals(domain, template.domain)
                && Objects.equals(parameters, template.parameters)
                && Objects.equals(creationTime, template.creationTime)
                && Objects.equals(lastStartupTime, template.lastStartupTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal templates hash alike; the list and
        // dates are mutable, so changing a template while it sits in a hash set or is a map key
        // breaks lookup.
        return Objects.hash(super.hashCode(), type, name, cron, executeOnce, domain, parameters, creationTime, lastStartupTime);
    }
}
