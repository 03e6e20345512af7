/*
 * Static helper returning a Date a given Duration after now, e.g. now plus Duration.ofMinutes(15);
 * instantiation throws.
 */
package org.cyberix.softwlc.doors.utils;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

public final class DateUtils {

  private DateUtils() {
    throw new UnsupportedOperationException();
  }

  public static Date getIncreasedDateFromValue(Duration toIncreaseValue) {
    return Date.from(Instant.now().plus(toIncreaseValue));
  }
}
