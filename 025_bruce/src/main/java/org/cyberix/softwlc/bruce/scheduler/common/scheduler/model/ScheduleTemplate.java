/*
 * A report schedule that is both a JPA entity on the scheduler table and a JSON object. It holds
 * the job type, display name, cron, an execute-once flag, the domain, parameter sets, and the
 * creation and last startup times. It carries two identifiers: a database id that the identity
 * column generates and JSON hides, and a schedulerId UUID string exposed as JSON "id". The copy
 * constructor duplicates every field, both ids included. equals and hashCode leave both ids out.
 */
package org.cyberix.softwlc.bruce.scheduler.common.scheduler.model;

import static org.cyberix.softwlc.bruce.scheduler.common.Cons.CREATION_TIME;
import static org.cyberix.softwlc.bruce.scheduler.common.Cons.CRON;
import static org.cyberix.softwlc.bruce.scheduler.common.Cons.DOMAIN;
import static org.cyberix.softwlc.bruce.scheduler.common.Cons.EXEC;
import static org.cyberix.softwlc.bruce.scheduler.common.Cons.ID;
import static org.cyberix.softwlc.bruce.scheduler.common.Cons.LAST_STARTUP_TIME;
import static org.cyberix.softwlc.bruce.scheduler.common.Cons.NAME;
import static org.cyberix.softwlc.bruce.scheduler.common.Cons.PARAMETERS;
import static org.cyberix.softwlc.bruce.scheduler.common.Cons.TYPE;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.cyberix.softwlc.bruce.scheduler.common.scheduler.ScheduledJobType;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Schedule template for BRUCE job
 */
@Entity
@Table(name = "scheduler")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleTemplate implements Serializable {

  /**
   * Unique ID for scheduled job template in system
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @JsonIgnore
  private Long id;

  /**
   * Id for quartz jobs
   */
  @JsonProperty(ID)
  @Column(name = "scheduler_id", nullable = false)
  private String schedulerId = UUID.randomUUID().toString();

  /**
   * Job type
   */
  @JsonProperty(TYPE)
  @NotNull
  @Column(name = "job_type", nullable = false)
  @Enumerated(EnumType.STRING)
  private ScheduledJobType type;

  /**
   * Display name sets for tasks to be performed.
   */
  @JsonProperty(NAME)
  @NotBlank
  @Column(name = "name", nullable = false)
  private String name;

  /**
   * Cron interval for job execution
   */
  @JsonProperty(CRON)
  @NotBlank
  @Column(name = "cron", nullable = false)
  private String cron;

  /**
   * Flag, that job is executed only once
   *
   * <p>
   * Default value is false
   * </p>
   */
  @JsonProperty(EXEC)
  @Column(name = "execute_once")
  private boolean executeOnce;

  /**
   * Domain of template
   */
  @JsonProperty(DOMAIN)
  @NotBlank
  @Column(name = "domain", nullable = false)
  private String domain;

  /**
   * Sets of parameters
   */
  @JsonProperty(PARAMETERS)
  @OneToMany(mappedBy = "job", fetch = FetchType.LAZY)
  private List<Parameter> parameters = new ArrayList<>();

  /**
   * Instance creation time
   */
  @JsonProperty(CREATION_TIME)
  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  @Column(name = "creation_time")
  private Date creationTime;

  /**
   * Instance last startup job time
   */
  @JsonProperty(LAST_STARTUP_TIME)
  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  @Column(name = "last_startup_time")
  private Date lastStartupTime;

  /**
   * Initialize fields with current values
   *
   * @param scheduleTemplate Current instance of schedule template
   */
  public ScheduleTemplate(final ScheduleTemplate scheduleTemplate) {
    // Copying both ids makes the new instance point at the same row and scheduler id as the
    // source; a null source throws NullPointerException here.
    this.setId(scheduleTemplate.getId());
    // This overwrites the random UUID that the field initialiser assigned a moment earlier.
    this.setSchedulerId(scheduleTemplate.getSchedulerId());
    this.type = scheduleTemplate.getType();
    this.name = scheduleTemplate.getName();
    this.cron = scheduleTemplate.getCron();
    this.executeOnce = scheduleTemplate.isExecuteOnce();
    this.domain = scheduleTemplate.getDomain();
    // The list is new, but the Parameter objects are shared with the source, so editing one
    // affects both templates; a null parameters list on the source throws NullPointerException.
    this.parameters.addAll(scheduleTemplate.getParameters());
    // The Date references are shared, not cloned, so calling setTime on one changes both
    // templates.
    this.creationTime = scheduleTemplate.creationTime;
    this.lastStartupTime = scheduleTemplate.lastStartupTime;
  }

  /**
   * Empty constructor for JPA-entity
   */
  public ScheduleTemplate() {
    /* none */
  }

  /**
   * Null until the entity is persisted; never written to JSON because of JsonIgnore.
   */
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  /**
   * Written as JSON "id". A new instance gets a fresh random UUID, for example "3f2a…-…", unless a
   * setter or the copy constructor replaces it.
   */
  public String getSchedulerId() {
    return schedulerId;
  }

  public void setSchedulerId(String schedulerId) {
    this.schedulerId = schedulerId;
  }

  /**
   * Stored as the constant name (EnumType.STRING), so the column holds text such as FULL_REPORT.
   */
  public ScheduledJobType getType() {
    return type;
  }

  public void setType(ScheduledJobType type) {
    this.type = type;
  }

  public String getCron() {
    return cron;
  }

  public void setCron(String cron) {
    this.cron = cron;
  }

  /**
   * A primitive boolean, so it is false whenever it is never set.
   */
  public boolean isExecuteOnce() {
    return executeOnce;
  }

  public void setExecuteOnce(boolean executeOnce) {
    this.executeOnce = executeOnce;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  /**
   * Returns the live list, which is loaded lazily through Parameter's job field.
   */
  public List<Parameter> getParameters() {
    return parameters;
  }

  /**
   * Replaces the reference, which may then be null; building a copy from this template afterwards
   * throws in the copy constructor.
   */
  public void setParameters(List<Parameter> parameters) {
    this.parameters = parameters;
  }

  public Date getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(Date creationTime) {
    this.creationTime = creationTime;
  }

  public Date getLastStartupTime() {
    return lastStartupTime;
  }

  public void setLastStartupTime(Date lastStartupTime) {
    this.lastStartupTime = lastStartupTime;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object o) {
    // Only business fields are compared; a copy with a different schedulerId, or a second saved
    // row with the same content, still counts as equal.
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ScheduleTemplate that = (ScheduleTemplate) o;
    // parameters are compared with List.equals, element by element in order, so the same
    // Parameters in another order are not equal.
    return executeOnce == that.executeOnce &&
      type == that.type &&
      Objects.equals(name, that.name) &&
      Objects.equals(cron, that.cron) &&
      Objects.equals(domain, that.domain) &&
      Objects.equals(parameters, that.parameters) &&
      Objects.equals(creationTime, that.creationTime) &&
      Objects.equals(lastStartupTime, that.lastStartupTime);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals. Changing any of them while the template is in a HashSet or
    // is a HashMap key leaves it in the wrong bucket.
    return Objects.hash(type, name, cron, executeOnce, domain, parameters, creationTime, lastStartupTime);
  }

}
