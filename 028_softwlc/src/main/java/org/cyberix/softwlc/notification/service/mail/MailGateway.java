package org.cyberix.softwlc.notification.service.mail;

import java.util.List;
import java.util.Map;

import org.cyberix.softwlc.notification.mail.NgwEmailMediaType;
import org.cyberix.softwlc.notification.object.email.EmailAttachment;

/** Gateway for sending emails */
public interface MailGateway {

    /**
     * Send email to the given address
     *
     * @param emails       recipients
     * @param subject      subject
     * @param message      message
     * @param attachements list attachments
     * @param dataSources  sources of data
     * @param subtype      subtype
     *
     * @throws Exception when failed to send
     */
    void sendEmailMessage(
        List<String> emails, String subject, String message, List<EmailAttachment> attachements,
        Map<Integer, InputStreamDataSource> dataSources, NgwEmailMediaType subtype
    ) throws Exception;

    /**
     * Send email to the given address
     *
     * @param emails  recipients
     * @param subject subject
     * @param message message
     * @param subtype subtype
     *
     * @throws Exception when failed to send
     */
    void sendEmailMessage(List<String> emails, String subject, String message, NgwEmailMediaType subtype) throws Exception;

}
