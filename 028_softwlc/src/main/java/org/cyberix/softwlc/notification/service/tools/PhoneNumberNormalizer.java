/*
 * Rewrites phone number strings toward a digits-only form with a leading 7, and returns shapes it
 * does not recognise unchanged.
 */
package org.cyberix.softwlc.notification.service.tools;

/**
 * Утилитный класс, нормализующий номера телефонов
 *
 */
public final class PhoneNumberNormalizer {

    public static String normalize(String phoneNumber) {
        // Checks run in this order, and a null argument throws NullPointerException. A leading
        // plus is only stripped, so +89001234567 becomes 89001234567.
        if (phoneNumber.startsWith("+")) {
            return phoneNumber.substring(1);
        } else if (phoneNumber.startsWith("8") && phoneNumber.length() == 11) {
            return "7" + phoneNumber.substring(1);
        } else if (phoneNumber.startsWith("7") && phoneNumber.length() == 11) {
            return phoneNumber;
        } else if (phoneNumber.length() == 10) {
            return "7" + phoneNumber;
        } else {
            return phoneNumber;
        }
    }

    private PhoneNumberNormalizer() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
