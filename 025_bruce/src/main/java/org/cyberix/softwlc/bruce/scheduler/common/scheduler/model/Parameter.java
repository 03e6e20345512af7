/*
 * JPA entity of the params table holding one named parameter of a schedule template and its list
 * of values. Only the name and values reach JSON, because the id and the owning template are
 * ignored. Equality uses the same two fields.
 */
package org.cyberix.softwlc.bruce.scheduler.common.scheduler.model;

import static org.cyberix.softwlc.bruce.scheduler.common.Cons.NAME;
import static org.cyberix.softwlc.bruce.scheduler.common.Cons.VALUES;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Named set of values of a schedule template, handed to the job as one parameter.
 */
@Entity
@Table(name = "params")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Parameter implements Serializable {

  /**
   * Key filled in on insert by the identity column; it is never part of JSON or of equals.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @JsonIgnore
  private Long id;

  @JsonProperty(NAME)
  @Column(name = "name")
  private String name;

  /**
   * Template this parameter belongs to.
   */
  @JsonIgnore
  @ManyToOne
  @JoinColumn(name = "job_id", referencedColumnName = "id")
  private ScheduleTemplate job;

  /**
   * The Value side owns this mapping, so each Value stores its own link to the parameter, not this
   * list. The list starts empty rather than null.
   */
  @JsonProperty(VALUES)
  @OneToMany(mappedBy = "parameter")
  private List<Value> values = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<Value> getValues() {
    return values;
  }

  public void setValues(List<Value> values) {
    this.values = values;
  }

  public void setJob(ScheduleTemplate job) {
    this.job = job;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final Parameter parameter = (Parameter) o;
    // Two parameters with the same name and equal value lists in the same order are equal, even
    // when their ids or templates differ.
    return Objects.equals(name, parameter.name) && Objects.equals(values, parameter.values);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields as equals. Changing either while the object sits in a hash set
    // leaves it in the wrong bucket.
    return Objects.hash(name, values);
  }
}
