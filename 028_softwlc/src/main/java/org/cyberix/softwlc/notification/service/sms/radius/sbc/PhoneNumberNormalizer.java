package org.cyberix.softwlc.notification.service.sms.radius.sbc;

/**
 * Utility class to normalize raw phone numbers acquired from parsed caller Id
 * (which, for whatever reason, may be not fully trustworthy).
 *
 * <p>NOTE: If something is wrong with the normalizer or phone number used by SBCs, consider
 * implementing more extensive normalization for different regions and plugging it here.
 */
@Deprecated
public class PhoneNumberNormalizer {

  /**
   * Returns digits-only numbers with a leading 7 where the Russian form is recognised, e.g.
   * "89161234567" gives "79161234567" and "9161234567" gives "79161234567". Null input throws
   * NullPointerException.
   */
  public String normalize(String input) {
    // Straight +8800... case of RTK SBC, should be safe to cut everything up to, not including, first digit
    if (input.startsWith("+")) {
      // Strips only the plus sign: "+78001234567" gives "78001234567".
      return input.substring(1);
    }
    // Common notation for russian numbers
    if (input.startsWith("8") && input.length() == 11) {
      return "7" + input.substring(1);
    }
    // Common notation for russian numbers, variant 2
    if (input.startsWith("7") && input.length() == 11) {
      return input;
    }
    // No prefixes, just a cleansed up output of phone numbers dialing in Russia
    if (input.length() == 10) {
      return "7" + input;
    }
    // Any other length or prefix is returned unchanged.
    return input;
  }
}
