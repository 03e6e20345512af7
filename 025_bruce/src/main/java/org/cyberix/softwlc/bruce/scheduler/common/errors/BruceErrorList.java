/*
 * Collects BruceError entries into a single mutable list, which Jackson writes as an errors array;
 * unknown JSON properties are ignored when reading.
 */
package org.cyberix.softwlc.bruce.scheduler.common.errors;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * List of errors produced when running app
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class BruceErrorList {

  /**
   * Specific Error message
   */
  private final List<BruceError> errors = new ArrayList<>();

  /**
   * Returns the live list rather than a copy, so callers' changes appear in this object.
   */
  public List<BruceError> getErrors() {
    return errors;
  }

  /**
   * Appends in call order without filtering out null or duplicate entries.
   */
  public void addError(final BruceError bruceError) {
    errors.add(bruceError);
  }
}
