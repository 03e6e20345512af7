/*
 * Sends SMTP email through JavaMail using settings and credentials from a Typesafe config. The
 * constructor turns every config entry into a mail.smtp property and builds one Session bound to a
 * password authenticator. Each send checks the recipients and builds a multipart message with the
 * text part first, then any attachments backed by data sources. Each send opens and closes its own
 * transport connection. The three-argument send delegates to the full one with no attachments.
 */
package org.cyberix.softwlc.notification.service.mail;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.email.EmailAttachment;
import org.cyberix.softwlc.notification.service.tools.Validator;

public class MailSessionImpl implements MailSession {

    private final Session session;
    private final PassAuthenticator authenticator;

    public MailSessionImpl(Config config) {
        // Both keys are required, since getString throws if either is absent, so construction
        // fails before any session exists.
        String username = config.getString("login");
        String password = config.getString("password");

        authenticator = new PassAuthenticator(username, password);

        this.session = Session.getInstance(toProperties(config), authenticator);
    }

    @Deprecated
    private static Properties toProperties(Config config) {
        Properties properties = new Properties();
        // Each entry becomes mail.smtp.<key>, so "host" becomes "mail.smtp.host". "starttls" is
        // renamed to "mail.smtp.starttls.enable", and "login" is also copied to
        // "mail.smtp.submitter".
        for (Map.Entry<String, ConfigValue> entry : config.entrySet()) {
            String key = entry.getKey();
            String value = config.getString(key);

            if (key.equals("login")) {
                properties.setProperty("mail.smtp.submitter", value);
            }

            if (key.equals("starttls")) {
                properties.setProperty("mail.smtp.starttls.enable", value);
            } else {
                properties.setProperty("mail.smtp." + key, value);
            }
        }

        // This is set after the loop, so authentication stays on even when the config has its own
        // "auth" entry.
        properties.setProperty("mail.smtp.auth", "true");

        return properties;
    }

    @Override
    public void sendEmailMessage(List<String> to,
                                 String subject, String text,
                                 List<EmailAttachment> attachments,
                                 Map<Integer, InputStreamDataSource> attachmentMap)
            throws Exception {
        // Every recipient is checked before the message is built, so one bad address stops the
        // send and no mail goes out.
        for (String email : to) {
            if (!Validator.getInstance().isValidEmail(email)) {
                throw new NgwException(StatusCode.INCORRECT_RECIPIENT_EMAIL,
                        "Incorrect recipient email address: " + email);
            }
        }

        MimeMessage message = new MimeMessage(session);
        for (String email : to) {
            InternetAddress recipient = new InternetAddress(email);
            message.addRecipient(Message.RecipientType.TO, recipient);
        }
        // The From address is the configured login.
        InternetAddress sender = new InternetAddress(authenticator.getPasswordAuthentication()
                .getUserName());
        message.setSentDate(new Date());
        message.setFrom(sender);
        message.setSubject(subject);

        MimeBodyPart textBodyPart = new MimeBodyPart();
        textBodyPart.setText(text);
        Multipart mimeBody = new MimeMultipart();
        mimeBody.addBodyPart(textBodyPart);

        // Each attachment's content comes from the data source stored under its id in
        // attachmentMap rather than being loaded here.
        for (EmailAttachment attach : attachments) {
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setFileName(attach.getFileName());
            messageBodyPart.setHeader("Content-Type", attach.getType());
            messageBodyPart.setDataHandler(new DataHandler(attachmentMap.get(attach.getId())));
            mimeBody.addBodyPart(messageBodyPart);
        }

        message.setContent(mimeBody);

        // This updates derived headers such as Content-Type and Message-ID before the transport
        // writes the message.
        message.saveChanges();

        Transport transport = session.getTransport("smtp");
        // With no arguments, connect() takes the host and credentials from the session properties
        // and its authenticator.
        transport.connect();
        try {
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }

    @Override
    public void sendEmailMessage(List<String> to, String subject, String text) throws Exception {
        // The null map is never read, because the empty attachment list skips the loop that uses
        // it.
        sendEmailMessage(to, subject, text, Collections.emptyList(), null);
    }

}
