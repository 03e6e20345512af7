/*
 * Persists a batch of outgoing email records and then sends one message to all given addresses
 * with stored files attached. process loads the attachment metadata by id and wraps each
 * attachment in a data source keyed by its id. It then validates and saves the recipients, and
 * only after that borrows a mail session from the pool to send. Failures surface as exceptions,
 * which the base class turns into an error reply.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.database.factory.EmailFactory;
import org.cyberix.softwlc.notification.database.jooq.EmailsDao;
import org.cyberix.softwlc.notification.database.jooq.FilesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.mail.SendEmailResponse;
import org.cyberix.softwlc.notification.mail.SendEmailWithAttachmentRequest;
import org.cyberix.softwlc.notification.object.email.Email;
import org.cyberix.softwlc.notification.object.email.EmailAttachment;
import org.cyberix.softwlc.notification.service.mail.InputStreamDataSource;
import org.cyberix.softwlc.notification.service.mail.MailSession;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.pool.MailGatewayPool;
import org.cyberix.softwlc.notification.service.tools.Validator;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendEmailWithAttachmentHandler
        extends SyncRequestHandler<SendEmailWithAttachmentRequest, SendEmailResponse> {

    private static final Logger log = LoggerFactory.getLogger(SendEmailWithAttachmentHandler.class);

    private final EmailsDao emailsDao;
    private final FilesDao filesDao;
    private final MailGatewayPool mailPool;

    public SendEmailWithAttachmentHandler(@NotNull NgwDatabase database, MailGatewayPool mailPool) {
        this.emailsDao = database.getEmailsDao();
        this.filesDao = database.getFilesDao();
        this.mailPool = mailPool;
    }

    @Override
    protected SendEmailResponse process(RequestContext<SendEmailWithAttachmentRequest, ?> context)
            throws NgwException {

        // Fails before any lookup or database write when no pool was supplied; the base class
        // reports the NullPointerException as FAILED.
        Objects.requireNonNull(mailPool, "Email pool is not configured");

        SendEmailWithAttachmentRequest request = context.getRequest();
        List<String> addresses = request.getAddresses();
        String subject = request.getSubject();
        String body = request.getBody();
        ClientInfo clientInfo = request.getClientInfo();

        List<Integer> ids = request.getAttachmentIds();
        List<EmailAttachment> attachments = filesDao.getAll(ids);
        // Keys the data sources by attachment id so the session can match them to the attachment
        // list. Each data source receives the getFile method reference, the attachment and its
        // type. Two attachments with the same id would make toMap throw IllegalStateException.
        Map<Integer, InputStreamDataSource> dataSourceMap = attachments.stream()
                .collect(Collectors.toMap(
                        EmailAttachment::getId,
                        attachment -> new InputStreamDataSource(filesDao::getFile, attachment, attachment.getType())
                ));

        // throws exception if invalid email address found
        saveEmails(addresses, subject, body, clientInfo);
        // Sending comes after saving. An invalid address stops the request with nothing sent,
        // while a send failure leaves the saved records in place.
        sendEmails(addresses, subject, body, attachments, dataSourceMap);

        return new SendEmailResponse();
    }

    private void sendEmails(
            List<String> addresses, String subject, String body,
            @Nullable List<EmailAttachment> attachments, Map<Integer, InputStreamDataSource> dataSourceMap
    ) throws NgwException {
        MailSession mailSession = null;

        try {
            mailSession = mailPool.borrowObject();
            mailSession.sendEmailMessage(addresses, subject, body, attachments, dataSourceMap);
        } catch (NgwException ngwEx) {
            throw ngwEx;
        } catch (Exception ex) {
            log.error("Failed to borrow object", ex);

            throw new NgwException(StatusCode.FAILED, ex);
        } finally {
            // Runs after both success and failure of the send.
            mailPool.returnObject(mailSession);
        }
    }

    private void saveEmails(
            @NotNull List<String> addresses, @Nullable String subject,
            @Nullable String body, @Nullable ClientInfo clientInfo) throws NgwException {

        // Every address is checked before any record is built, so one bad address, for example the
        // third of three, rejects the whole batch and writes nothing.
        for (String address : addresses) {
            if (!Validator.getInstance().isValidEmail(address)) {
                throw new NgwException(
                        StatusCode.INCORRECT_RECIPIENT_EMAIL,
                        "Incorrect recipient email address: " + address
                );
            }
        }
        List<Email> emails = EmailFactory.createEmails(addresses, subject, body, clientInfo);
        emailsDao.create(emails);
    }
}
