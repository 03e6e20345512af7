package org.cyberix.softwlc.notification.service.tools;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Checks of user input.
 */
public final class Validator {
    private static final Validator INSTANCE = new Validator();

    public static Validator getInstance() {
        return INSTANCE;
    }

    private Validator() {
    }

    /**
     * @return true for one plain address such as "user@example.org" (RFC 822 syntax, no name part)
     */
    public boolean isValidEmail(String email) {
        if (email == null || email.indexOf('@') < 1) {
            return false;
        }
        try {
            InternetAddress address = new InternetAddress(email, true);
            return email.equals(address.getAddress());
        } catch (AddressException e) {
            return false;
        }
    }
}
