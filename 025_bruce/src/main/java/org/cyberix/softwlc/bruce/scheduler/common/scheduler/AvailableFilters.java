/*
 * Names the allowed search filters and maps each one to the field it queries.
 */
package org.cyberix.softwlc.bruce.scheduler.common.scheduler;

import static org.cyberix.softwlc.bruce.scheduler.common.Cons.EMAIL;
import static org.cyberix.softwlc.bruce.scheduler.common.Cons.ID;
import static org.cyberix.softwlc.bruce.scheduler.common.Cons.NAME;

public enum AvailableFilters {
  /**
   * reportName maps to Cons.NAME ("name"), not to Cons.REPORT_NAME.
   */
  id(ID), email(EMAIL), reportName(NAME);

  private final String criteriaField;

  AvailableFilters(String criteriaField) {
    this.criteriaField = criteriaField;
  }

  public String getCriteriaField() {
    return criteriaField;
  }

}
