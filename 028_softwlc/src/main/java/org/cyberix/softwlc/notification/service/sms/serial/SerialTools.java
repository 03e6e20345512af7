/*
 * Static helpers for serial SMS encoding: swapping phone digits in pairs and decoding hex UCS-2
 * text into a string.
 */
package org.cyberix.softwlc.notification.service.sms.serial;

import java.nio.charset.StandardCharsets;

public final class SerialTools {
  /**
   * Swaps each pair of characters, e.g. "7913" becomes "9731"; with odd length the last character
   * is dropped, so "12345" becomes "2143".
   */
  public static String reversePhone(String phone) {
    StringBuilder result = new StringBuilder();
    char[] phoneArray = phone.toCharArray();

    for (int i = 0; i < phoneArray.length - 1; i += 2) {
      result.append(phoneArray[i + 1]);
      result.append(phoneArray[i]);

    }

    return result.toString();
  }

  /**
   * Turns every two hex characters into one byte and decodes the bytes as UTF-16, so "0041"
   * becomes "A". Odd length makes substring throw, and non-hex text makes parseInt throw
   * NumberFormatException.
   */
  public static String ucs2ToString(String pduText) {
    byte[] arr = new byte[pduText.length() / 2];
    for (int i = 0; i < pduText.length(); i += 2) {
      String b = pduText.substring(i, i + 2);
      int bt = Integer.parseInt(b, 16);
      arr[i / 2] = (byte) bt;
    }
    return new String(arr, StandardCharsets.UTF_16);
  }
  
  private SerialTools() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");    
  }
}
