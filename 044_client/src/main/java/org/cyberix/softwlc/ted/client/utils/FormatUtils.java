/*
 * Holds shared constants for dates in the gateway's text format; the private constructor keeps the
 * class from being instantiated.
 */
package org.cyberix.softwlc.ted.client.utils;

import java.time.format.DateTimeFormatter;

/**
 * Класс для преобразования вспомогательных данных
 */
public final class FormatUtils {

  private FormatUtils() {
  }

  public static final String UNIVERSAL_GATEWAY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /**
   * DateTimeFormatter is immutable, so this one instance can be shared across threads.
   */
  public static final DateTimeFormatter UNIVERSAL_GATEWAY_DATE_FORMATTER = DateTimeFormatter.ofPattern(UNIVERSAL_GATEWAY_DATE_FORMAT);


}
