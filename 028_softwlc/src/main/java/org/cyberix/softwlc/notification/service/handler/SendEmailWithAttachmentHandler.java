/*
 * Handles an email-with-attachments request. It loads metadata for the requested attachment ids
 * from FilesDao and wraps each attachment in an InputStreamDataSource that reads its content
 * through FilesDao. It then validates and stores one Email record per recipient, and finally hands
 * the addresses, text, attachments and data sources to the MailGateway. Saving comes before
 * sending, so one bad address stops the request before anything is written or sent. Failures leave
 * as NgwException, which SyncRequestHandler turns into an error reply.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.database.factory.EmailFactory;
import org.cyberix.softwlc.notification.database.jooq.EmailsDao;
import org.cyberix.softwlc.notification.database.jooq.FilesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.mail.NgwEmailMediaType;
import org.cyberix.softwlc.notification.mail.SendEmailResponse;
import org.cyberix.softwlc.notification.mail.SendEmailWithAttachmentRequest;
import org.cyberix.softwlc.notification.object.email.Email;
import org.cyberix.softwlc.notification.object.email.EmailAttachment;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.mail.InputStreamDataSource;
import org.cyberix.softwlc.notification.service.mail.MailGateway;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.tools.Validator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;

/**
 * Send email with attachments request handler
 */
@AsyncHandler(request = "sendEmailAttach")
@ConditionalOnBean(MailGateway.class)
public class SendEmailWithAttachmentHandler extends SyncRequestHandler<SendEmailWithAttachmentRequest,
    SendEmailResponse> {
  private static final Logger log = LoggerFactory.getLogger(SendEmailWithAttachmentHandler.class);

  private final EmailsDao emailsDao;
  private final FilesDao filesDao;
  /**
   * Null when no MailGateway bean is injected; process rejects a null gateway before doing any
   * work.
   */
  @Nullable
  private final MailGateway mailGateway;

  public SendEmailWithAttachmentHandler(@NotNull final NgwDatabase database,
      @Autowired(required = false) @Nullable final MailGateway mailGateway) {
    this.emailsDao = database.getEmailsDao();
    this.filesDao = database.getFilesDao();
    this.mailGateway = mailGateway;
  }

  @Override
  protected SendEmailResponse process(final RequestContext<SendEmailWithAttachmentRequest, ?> context)
      throws NgwException {
    // The NullPointerException thrown here is not an NgwException, so SyncRequestHandler logs it
    // and replies with StatusCode.FAILED.
    Objects.requireNonNull(mailGateway, "Email gateway is not configured");

    final SendEmailWithAttachmentRequest request = context.getRequest();

    final List<String> addresses = request.getAddresses();
    final String subject = request.getSubject();
    final String body = request.getBody();
    final ClientInfo clientInfo = request.getClientInfo();
    final NgwEmailMediaType subtype = request.getSubtype();
    final List<Integer> ids = request.getAttachmentIds();
    // Only attachment metadata is fetched here; file content is read later through the data
    // sources built below.
    final List<EmailAttachment> attachments = filesDao.getAll(ids);
    // Keyed by attachment id so the gateway can find each attachment's stream. Content is pulled
    // through filesDao::getFile rather than loaded into memory here. Collectors.toMap throws
    // IllegalStateException on a duplicate key, so a list holding the same id twice would end as a
    // FAILED reply.
    final Map<Integer, InputStreamDataSource> dataSourceMap = attachments.stream()
        .collect(Collectors.toMap(EmailAttachment::getId,
            attachment -> new InputStreamDataSource(filesDao::getFile, attachment, attachment.getType())));
    // Validation and storage run first, so an invalid recipient rejects the whole request before
    // any mail leaves.
    saveEmails(addresses, subject, body, clientInfo);
    sendEmails(addresses, subject, body, attachments, dataSourceMap, subtype);

    return new SendEmailResponse();
  }

  /**
   * Отправка email
   *
   * @param addresses     адреса
   * @param subject       тема
   * @param message       текст
   * @param attachments   вложение
   * @param dataSourceMap Map attachment id ->{@link InputStreamDataSource}
   * @param subtype       subtype
   * @throws NgwException проблема при отправке
   */
  private void sendEmails(List<String> addresses, String subject, String message,
      @Nullable List<EmailAttachment> attachments, Map<Integer, InputStreamDataSource> dataSourceMap,
      NgwEmailMediaType subtype) throws NgwException {
    try {
      if (mailGateway != null) {
        mailGateway.sendEmailMessage(addresses, subject, message, attachments, dataSourceMap, subtype);
      } else {
        log.error("Email gateway is not configured");
      }
    } catch (NgwException e) {
      throw e;
    } catch (Exception ex) {
      log.error("Failed to borrow object", ex);
      throw new NgwException(StatusCode.FAILED, ex);
    }
  }

  /**
   * Сохраняем email в БД
   *
   * @param addresses  email адреса получателей
   * @param clientInfo информация о клиенте
   * @throws NgwException проблема при обработке
   */
  private void saveEmails(@NotNull List<String> addresses, @Nullable String subject, @Nullable String body,
      @Nullable ClientInfo clientInfo) throws NgwException {
    // Every address is checked before anything is written. The first invalid one aborts with
    // INCORRECT_RECIPIENT_EMAIL and names that address. An empty list passes straight through to
    // createEmails.
    for (String address : addresses) {
      if (!Validator.getInstance().isValidEmail(address)) {
        throw new NgwException(StatusCode.INCORRECT_RECIPIENT_EMAIL,
            "Incorrect recipient email address: " + address);
      }
    }
    // The stored records hold the recipients, subject, body and client info only; attachments are
    // not saved with them.
    final List<Email> emails = EmailFactory.createEmails(addresses, subject, body, clientInfo);
    emailsDao.create(emails);
  }

  @Override
  public SendEmailWithAttachmentRequest getInstanceOfRequest(JSONObject request) {
    // Builds the typed request from the raw JSON so the base handler can pass it to process.
    return new SendEmailWithAttachmentRequest(request);
  }
}
