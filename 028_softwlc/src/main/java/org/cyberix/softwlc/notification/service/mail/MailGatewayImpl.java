/*
 * Sends email over SMTP with JavaMail, configured from the "connection" block of the gateway
 * config named "email.conf". The constructor turns that block into session properties and an
 * authenticator once. Every send then validates all recipients and builds a multipart MIME message
 * whose first part is the text body and whose later parts are attachments. It then opens, uses and
 * closes its own SMTP transport. The four-argument send is the six-argument one called with no
 * attachments.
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
import org.cyberix.softwlc.notification.mail.NgwEmailMediaType;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.object.email.EmailAttachment;
import org.cyberix.softwlc.notification.service.tools.Validator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/** Service for sending emails */
@Component
@ConditionalOnProperty(value = "email.outgoing.config", havingValue = MailGatewayImpl.GATEWAY_CONFIG)
public class MailGatewayImpl implements MailGateway {
    private static final Logger log = LoggerFactory.getLogger(MailGatewayImpl.class);

    /**
     * Serves both as the value the email.outgoing.config property must equal for this bean to be
     * created and as the name of the gateway config the constructor reads.
     */
    public static final String GATEWAY_CONFIG = "email.conf";

    /**
     * Built once in the constructor and shared by every send; its properties and authenticator
     * drive each transport's connect.
     */
    private final Session session;
    private final PassAuthenticator authenticator;
    private final String senderPrefix;

    public MailGatewayImpl(GatewayConfigurationHolder holder) {

        Gateway gateway = holder.getGateway(GATEWAY_CONFIG);

        Config config = gateway.getConfig();

        Config connection = config.getConfig("connection");

        // Both keys are required: Typesafe Config's getString throws when a path is missing, so
        // the bean cannot be created without them.
        String username = connection.getString("login");
        String password = connection.getString("password");

        authenticator = new PassAuthenticator(username, password);

        session = Session.getInstance(toProperties(connection), authenticator);

        // Optional; when present it becomes the personal name shown beside the login address in
        // From.
        senderPrefix = connection.hasPath("senderPrefix") ? connection.getString("senderPrefix") : "";
    }

    /**
     * Maps every leaf of the connection block to a JavaMail property named mail.smtp.<key>, e.g.
     * host becomes mail.smtp.host and port 25 becomes mail.smtp.port = "25"; nested keys keep
     * their dots because entrySet yields full paths.
     */
    @Deprecated
    private static Properties toProperties(Config config) {
        Properties properties = new Properties();

        for (Map.Entry<String, ConfigValue> entry : config.entrySet()) {
            String key = entry.getKey();

            // getString turns numeric and boolean values into text, so port numbers and flags pass
            // through as strings.
            String value = config.getString(key);

            // The login is copied to mail.smtp.submitter in addition to mail.smtp.login from the
            // else branch below; the password is likewise written as mail.smtp.password.
            if (key.equals("login")) {
                properties.setProperty("mail.smtp.submitter", value);
            }

            // starttls is the one key renamed rather than prefixed: starttls = true yields
            // mail.smtp.starttls.enable = true and no mail.smtp.starttls.
            if (key.equals("starttls")) {
                properties.setProperty("mail.smtp.starttls.enable", value);
            } else {
                properties.setProperty("mail.smtp." + key, value);
            }

            // tlsVersion ends up twice, as mail.smtp.tlsVersion from the else branch and as
            // mail.smtp.ssl.protocols here.
            if (key.equals("tlsVersion")) {
                properties.setProperty("mail.smtp.ssl.protocols", value);
            }
        }

        // Set after the loop so it overrides any auth key from config, making the session always
        // authenticate with the login and password.
        properties.setProperty("mail.smtp.auth", "true");

        return properties;
    }


    /**
     * Send email to the given address.
     *
     * @param emails
     * @param subject
     * @param message
     * @param subtype
     *
     * @throws Exception when failed to send
     */
    @Override
    public void sendEmailMessage(List<String> emails,
                                 String subject,
                                 String message,
                                 List<EmailAttachment> attachments,
                                 Map<Integer, InputStreamDataSource> dataSourceMap,
                                 NgwEmailMediaType subtype) throws Exception {
        log.debug("emails " + emails);
        log.debug("subject " + subject);
        log.debug("subtype " + subtype);

        // All addresses are checked before the message is built, so one bad address rejects the
        // whole send and nothing goes out.
        for (String email : emails) {
            if (!Validator.getInstance().isValidEmail(email)) {
                throw new NgwException(StatusCode.INCORRECT_RECIPIENT_EMAIL, new Object[]{"Incorrect recipient email address: " + email});
            }
        }

        MimeMessage msg = new MimeMessage(session);

        for (String email : emails) {
            InternetAddress recipient = new InternetAddress(email);
            msg.addRecipient(Message.RecipientType.TO, recipient);
        }

        // The From address is the configured login name, and senderPrefix is passed as its
        // personal name.
        InternetAddress sender = new InternetAddress(authenticator.getPasswordAuthentication().getUserName(), senderPrefix);

        msg.setSentDate(new Date());
        msg.setFrom(sender);
        msg.setSubject(subject);

        MimeBodyPart messagePart = new MimeBodyPart();
        // Both the body charset and the MIME text subtype come from subtype.
        messagePart.setText(message, subtype.getCharset(), subtype.getSubtype());

        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messagePart);

        // Each attachment's bytes are looked up in dataSourceMap by its id, and the attachment's
        // own type is set as the part's Content-Type header.
        for (EmailAttachment attach : attachments) {
            MimeBodyPart attachmentPart = new MimeBodyPart();
            attachmentPart.setFileName(attach.getFileName());
            attachmentPart.setHeader("Content-Type", attach.getType());
            attachmentPart.setDataHandler(new DataHandler(dataSourceMap.get(attach.getId())));
            multipart.addBodyPart(attachmentPart);
        }

        msg.setContent(multipart);

        // Updates the message headers from its content before sending.
        msg.saveChanges();

        // A new transport per call: connect uses the session's settings and authenticator, and the
        // finally block closes the connection even when sending throws.
        Transport transport = session.getTransport("smtp");
        transport.connect();
        try {
            transport.sendMessage(msg, msg.getAllRecipients());
        } finally {
            transport.close();
        }
    }

    @Override
    public void sendEmailMessage(List<String> email, String subject, String message, NgwEmailMediaType subtype) throws Exception {
        // With an empty attachment list the attachment loop never runs, so the null data source
        // map is never read.
        sendEmailMessage(email, subject, message, Collections.emptyList(), null, subtype);
    }
}
