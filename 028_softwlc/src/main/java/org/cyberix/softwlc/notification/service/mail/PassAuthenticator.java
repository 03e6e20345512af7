package org.cyberix.softwlc.notification.service.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Email authenticator with usage additional field - password authentication
 */
public class PassAuthenticator extends Authenticator {

    private final PasswordAuthentication authentication;

    /**
     * Creates new authenticator by given credentials.
     * @param username  email login
     * @param password  email account password
     */
    public PassAuthenticator(String username, String password) {
        super();
        this.authentication = new PasswordAuthentication(username, password);
    }

    /**
     * Provides password authentication
     * @return password authentication
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        return authentication;
    }
}
