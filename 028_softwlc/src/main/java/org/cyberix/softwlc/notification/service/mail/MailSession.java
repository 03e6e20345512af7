package org.cyberix.softwlc.notification.service.mail;

import java.util.List;
import java.util.Map;

import org.cyberix.softwlc.notification.object.email.EmailAttachment;

/**
 * Class presents the session for sending email messages.
 */
public interface MailSession {

    /**
     * Sends email message without attachments by mail session.
     * Used when message has not attachments.
     * @param to            which emails send
     * @param subject       email subject
     * @param text          email text
     * @throws Exception    while build email or send it
     */
    void sendEmailMessage(List<String> to,
                          String subject, String text) throws Exception;

    /**
     * Sends email message with attachments by mail session.
     * @param to            which emails send
     * @param subject       email subject
     * @param text          email text
     * @param attachments   email attachments  - information about attachments
     * @param attachmentMap collection of instances of the class for implementing
     *                      lazy download the contents of the attachment
     * @throws Exception    while build email or send it
     */
    void sendEmailMessage(List<String> to, String subject, String text,
                          List<EmailAttachment> attachments,
                          Map<Integer, InputStreamDataSource> attachmentMap) throws Exception;

}
