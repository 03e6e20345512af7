/*
 * A JPA entity on the param_values table that holds one typed string value belonging to a
 * Parameter. JSON shows type, value and any non-null id, and hides the parent link. The parent is
 * joined through param_id.
 */
package org.cyberix.softwlc.bruce.scheduler.common.scheduler.model;

import static org.cyberix.softwlc.bruce.scheduler.common.Cons.TYPE;
import static org.cyberix.softwlc.bruce.scheduler.common.Cons.VALUE;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This class is a entity, which specifying some settings for scheduled report
 * task.
 */
@Entity
@Table(name = "param_values")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Value implements Serializable {

  /**
   * ID
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Type of value
   */
  @JsonProperty(TYPE)
  @Column(name = "type")
  private String type;

  /**
   * String value
   */
  @JsonProperty(VALUE)
  @Column(name = "param_value")
  private String paramValue;

  /**
   * Parameter with that this parameter value is connected.
   */
  @JsonIgnore
  @ManyToOne
  @JoinColumn(name = "param_id", referencedColumnName = "id")
  private Parameter parameter;

  /**
   * Initialize empty entity
   */
  public Value() {
    /* none */
  }

  /**
   * Initialize field for new entity
   *
   * @param type Value type
   * @param paramValue Param value
   */
  public Value(final String type, final String paramValue) {
    // id and parameter stay null here; param_id is only filled once setParameter is called before
    // saving.
    this.type = type;
    this.paramValue = paramValue;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public String getParamValue() {
    return paramValue;
  }

  /**
   * This ManyToOne holds the join column, so this reference is what decides param_id when the
   * value is saved.
   */
  public Parameter getParameter() {
    return parameter;
  }

  public void setParameter(Parameter parameter) {
    this.parameter = parameter;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Only type and paramValue are compared; id and parent are ignored, so equal values under
    // different parameters are equal and a HashSet keeps just one of them.
    final Value value = (Value) o;
    return Objects.equals(type, value.type) &&
      Objects.equals(paramValue, value.paramValue);
  }

  @Override
  public int hashCode() {
    // Matches equals, so a value whose type or paramValue changes while it sits in a hashed
    // collection can no longer be found there.
    return Objects.hash(type, paramValue);
  }

  public void setType(final String type) {
    this.type = type;
  }

  public void setParamValue(String paramValue) {
    this.paramValue = paramValue;
  }

}
