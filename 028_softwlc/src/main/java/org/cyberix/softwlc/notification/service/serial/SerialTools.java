package org.cyberix.softwlc.notification.service.serial;

import java.nio.charset.StandardCharsets;

/**
 * Набор полезных тулов для работы с последовательным портом
 */
public final class SerialTools {

  /**
   * "Переворачивает" телефон, согласно спецификации, по 2 символа,
   * например 12345678 преобразуется в 21436587
   *
   * @param phone телефон
   * @return развернутый телефон
   */
  public static String reversePhone(String phone) {
    StringBuilder result = new StringBuilder();
    char[] phoneArray = phone.toCharArray();
    // For an odd length the last character is dropped, which is why callers pad with F first.
    for (int i = 0; i < phoneArray.length - 1; i += 2) {
      result.append(phoneArray[i + 1]);
      result.append(phoneArray[i]);
    }
    return result.toString();
  }

  /**
   * Преобразует UCS2 в читабельное SMS-сообщение
   *
   * @param pduText переданный текст
   * @return декодированное сообщение
   */
  public static String ucs2ToString(String pduText) {
    // Expects an even count of hex characters; an odd count throws.
    byte[] arr = new byte[pduText.length() / 2];
    for (int i = 0; i < pduText.length(); i += 2) {
      String b = pduText.substring(i, i + 2);
      int bt = Integer.parseInt(b, 16);
      arr[i / 2] = (byte) (bt);
    }
    return new String(arr, StandardCharsets.UTF_16);
  }

  /**
   * Запрет использования конструктора
   */
  private SerialTools() {
    throw new UnsupportedOperationException();
  }
}
