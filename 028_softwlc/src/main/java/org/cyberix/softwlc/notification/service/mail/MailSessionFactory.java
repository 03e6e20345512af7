package org.cyberix.softwlc.notification.service.mail;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;

/**
 * Factory for mail session.
 */
public class MailSessionFactory {

    private final Config configuration;

    /**
     * Creates new instance bound to configuration given.
     * @param config        email configuration
     */
    public MailSessionFactory(Config config) {
        this.configuration = config;
    }

    /**
     * Provides the email sender object that contains the connection parameters,
     * authentication and methods of sending email messages.
     * @return                  new mail session
     * @throws NgwException     if no email configuration is specified
     */
    public MailSession newMailSession() throws NgwException {
        if (this.configuration == null) {
            throw new NgwException(StatusCode.INCORRECT_MAIL_CONFIGURATION,
                    "The configuration of email is not set in the service");
        }
        return new MailSessionImpl(this.configuration);
    }

    /**
     * Provides the email configuration that is used in the creation of a mail session
     * @return instance email configuration
     */
    public Config getConfiguration() {
        return configuration;
    }

}
