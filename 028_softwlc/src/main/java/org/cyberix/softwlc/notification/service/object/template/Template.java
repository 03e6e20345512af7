/*
 * Jackson-bound form of a message template read from JSON (template_id, category, language, text,
 * variables). convertToDto turns it into a TemplateItem and converts each Variable entry in turn.
 * Null fields are omitted on write and unknown properties are skipped on read. The copy
 * constructor assigns the same variables list object as the source.
 */
package org.cyberix.softwlc.notification.service.object.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.softwlc.notification.template.TemplateCategory;
import org.cyberix.softwlc.notification.template.TemplateItem;
import org.cyberix.softwlc.notification.template.TemplateLanguage;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Template {

  @JsonProperty("template_id")
  private Integer templateId;

  @JsonProperty("category")
  private String category;

  @JsonProperty("language")
  private String language;

  @JsonProperty("text")
  private String text;

  @JsonProperty("variables")
  private List<Variable> variables = new ArrayList<>();

  public Template(Template template) {
    this.templateId = template.getTemplateId();
    this.category = template.getCategory();
    this.language = template.getLanguage();
    this.text = template.getText();
    this.variables = template.getVariables();
  }

  /**
   * category must match a TemplateCategory constant name exactly, because Enum.valueOf throws
   * IllegalArgumentException for any other string and NullPointerException for null. A variables
   * list set to null through setVariables also makes the stream call throw. Example: two Variable
   * entries yield a TemplateItem with two VariableItem objects in the same order.
   */
  public TemplateItem convertToDto() {
    TemplateItem item = new TemplateItem();
    item.setTemplateId(templateId);
    item.setCategory(TemplateCategory.valueOf(category));
    item.setLanguage(TemplateLanguage.getByTag(language));
    item.setText(this.text);
    item.setVariables(variables.stream().map(Variable::convertToDto).collect(Collectors.toList()));
    return item;
  }

  public Template() {
  }

  public Integer getTemplateId() {
    return templateId;
  }

  public String getCategory() {
    return category;
  }

  public String getLanguage() {
    return language;
  }

  public String getText() {
    return text;
  }

  public List<Variable> getVariables() {
    return variables;
  }

  @JsonProperty("template_id")
  public void setTemplateId(Integer templateId) {
    this.templateId = templateId;
  }

  @JsonProperty("category")
  public void setCategory(String category) {
    this.category = category;
  }

  @JsonProperty("language")
  public void setLanguage(String language) {
    this.language = language;
  }

  @JsonProperty("text")
  public void setText(String text) {
    this.text = text;
  }

  @JsonProperty("variables")
  public void setVariables(List<Variable> variables) {
    this.variables = variables;
  }
}
