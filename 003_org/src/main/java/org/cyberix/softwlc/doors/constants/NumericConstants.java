/*
 * Holds numeric constants. WebSecurityConfig passes this strength to BCryptPasswordEncoder as a
 * log2 round count, so 10 means 1024 rounds.
 */
package org.cyberix.softwlc.doors.constants;

/**
 * Постоянные числовые значения.
 *
 */
public final class NumericConstants {

  private NumericConstants() {
    throw new UnsupportedOperationException();
  }

  public static final int DEFAULT_ENCODER_STRENGTH = 10;
}
