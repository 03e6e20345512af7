package org.cyberix.softwlc.bruce.scheduler.validators;

import java.util.Arrays;
import java.util.function.Predicate;

import org.cyberix.softwlc.bruce.scheduler.common.scheduler.AvailableFilters;

/**
 * Accepts the filter names of {@link AvailableFilters} (id, email, reportName).
 */
public class FilterValidator implements Predicate<String> {

  @Override
  public boolean test(final String filter) {
    return Arrays.stream(AvailableFilters.values()).anyMatch(f -> f.name().equals(filter));
  }
}
