/*
 * Jackson-bound template variable with a name and a default_value, read from JSON. convertToDto
 * turns it into a VariableItem carrying the same two strings, and Template.convertToDto calls it
 * for each entry. Null fields are omitted when writing, and unknown JSON properties are ignored
 * when reading.
 */
package org.cyberix.softwlc.notification.service.object.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.cyberix.softwlc.notification.template.VariableItem;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Variable {

  @JsonProperty("name")
  private String name;

  @JsonProperty("default_value")
  private String defaultValue;

  public Variable(Variable variable) {
    this.name = variable.getName();
    this.defaultValue = variable.getDefaultValue();
  }

  /**
   * Both strings are passed on as they are, so a default_value absent from the JSON stays null in
   * the VariableItem.
   */
  public VariableItem convertToDto() {
    VariableItem item = new VariableItem();
    item.setName(this.name);
    item.setDefaultValue(this.defaultValue);
    return item;
  }

  public Variable() {
  }

  public String getName() {
    return name;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  @JsonProperty("name")
  public void setName(String name) {
    this.name = name;
  }

  @JsonProperty("default_value")
  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }
}
