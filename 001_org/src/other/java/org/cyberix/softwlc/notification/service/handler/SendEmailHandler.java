package org.cyberix.softwlc.notification.service.handler;

import java.util.Collections;
import java.util.Objects;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.database.factory.EmailFactory;
import org.cyberix.softwlc.notification.database.jooq.EmailsDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.mail.SendEmailRequest;
import org.cyberix.softwlc.notification.mail.SendEmailResponse;
import org.cyberix.softwlc.notification.object.email.Email;
import org.cyberix.softwlc.notification.service.mail.MailSession;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.pool.MailGatewayPool;
import org.cyberix.softwlc.notification.service.tools.Validator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Обработчик запроса отправки письма на email.
 */
@Component
public final class SendEmailHandler extends SyncRequestHandler<SendEmailRequest, SendEmailResponse> {
    private static final Logger log = LoggerFactory.getLogger(SendEmailHandler.class);

    @Nullable
    private final MailGatewayPool mailPool;
    private final EmailsDao emailsDao;

    /**
     * Создает экземпляр обработчика запроса на отправку сообщения на e-mail
     *
     * @param database подключение к БД
     * @param mailPool пул SMTP соединений
     */
    public SendEmailHandler(NgwDatabase database, @Autowired(required = false) @Nullable MailGatewayPool mailPool) {
        this.emailsDao = database.getEmailsDao();
        this.mailPool = mailPool;
    }

    @Override
    protected SendEmailResponse process(RequestContext<SendEmailRequest, ?> context) throws NgwException {
        // The pool is optional and may be null when mail is not configured; the request then fails
        // at once, before anything is stored.
        Objects.requireNonNull(mailPool, "Email pool is not configured");
        SendEmailRequest request = context.getRequest();
        String address = request.getAddress();
        String subject = request.getSubject();
        String body = request.getBody();
        ClientInfo clientInfo = request.getClientInfo();
        // The email is stored before the send, so a row exists even when sending fails and the
        // error comes back as FAILED.
        Email email = saveEmail(address, subject, body, clientInfo);
        SendEmailResponse response = new SendEmailResponse();
        try {
            sendEmail(email);
        } catch (Exception e) {
            log.error("Unable to send email", e);
            // Any send error, pool or SMTP, is logged and reported to the client as FAILED with
            // the cause attached.
            throw new NgwException(StatusCode.FAILED, e);
        }
        return response;
    }

    /**
     * Отправка письма {@code email} на его адрес
     *
     * @param email письмо для отправки
     * @throws Exception при ошибке получения SMTP соединения или отправки письма
     */
    public void sendEmail(@NotNull Email email) throws Exception {
        // The session goes back to the pool in finally so a failed send never holds a pool slot.
        // Called directly, this needs a configured pool.
        MailSession mailSession = mailPool.borrowObject();
        try {
            mailSession.sendEmailMessage(
                    Collections.singletonList(email.getAddress()),
                    email.getSubject(),
                    email.getBody());
        } finally {
            mailPool.returnObject(mailSession);
        }
    }

    /**
     * Сохранение письма в БД
     *
     * @param address    адрес получателя письма
     * @param subject    тема письма
     * @param body       тело письма
     * @param clientInfo информация о клиенте
     * @return в случае успешного сохранения возвращает созданное письмо {@code Email}
     * @throws NgwException если передан некорректный адрес получателя
     */
    private Email saveEmail(String address, String subject, String body, ClientInfo clientInfo) throws NgwException {
        // An invalid address is rejected with its own status code before anything is written, so
        // such emails are never stored.
        if (!Validator.getInstance().isValidEmail(address)) {
            throw new NgwException(StatusCode.INCORRECT_RECIPIENT_EMAIL,
                    new Object[]{"Incorrect recipient email address: " + address});
        }
        Email email = EmailFactory.createEmail(address, subject, body, clientInfo);
        return emailsDao.create(email);
    }
}
