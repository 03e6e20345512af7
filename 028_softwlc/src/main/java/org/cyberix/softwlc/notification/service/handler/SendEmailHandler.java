/*
 * Handles an email send request in two steps. First saveEmail validates the recipient address and
 * stores an Email record through EmailsDao. Then process passes the stored record's address,
 * subject and body, together with the requested media subtype, to MailGateway. Because the record
 * is created before sending is attempted, a failed send still leaves the stored email. Gateway
 * exceptions are logged and rethrown as NgwException with status FAILED, while an invalid address
 * is rejected earlier with INCORRECT_RECIPIENT_EMAIL and nothing is stored.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.Collections;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.database.factory.EmailFactory;
import org.cyberix.softwlc.notification.database.jooq.EmailsDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.mail.NgwEmailMediaType;
import org.cyberix.softwlc.notification.mail.SendEmailRequest;
import org.cyberix.softwlc.notification.mail.SendEmailResponse;
import org.cyberix.softwlc.notification.object.email.Email;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.mail.MailGateway;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.tools.Validator;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;

/**
 * Обработчик запроса {@link SendEmailRequest}
 */
@AsyncHandler(request = "sendEmail")
@ConditionalOnBean(MailGateway.class)
public final class SendEmailHandler extends SyncRequestHandler<SendEmailRequest, SendEmailResponse> {
    private static final Logger log = LoggerFactory.getLogger(SendEmailHandler.class);

    private final MailGateway mailGateway;
    private final EmailsDao emailsDao;

    /**
     * Инициализирует обработчик сообщения {@link SendEmailRequest}
     *
     * @param database database access object
     * @param mailGateway mail gateway
     */
    public SendEmailHandler(NgwDatabase database,
                            @Autowired(required = false) @Nullable MailGateway mailGateway) {
        this.emailsDao = database.getEmailsDao();
        // The gateway is optional at injection, but the class is registered only when a
        // MailGateway bean exists, through ConditionalOnBean.
        this.mailGateway = mailGateway;
    }

    @Override
    protected SendEmailResponse process(RequestContext<SendEmailRequest, ?> context) throws NgwException {
        SendEmailRequest request = context.getRequest();

        String address = request.getAddress();
        String subject = request.getSubject();
        String body = request.getBody();
        NgwEmailMediaType subtype = request.getSubtype();
        ClientInfo clientInfo = request.getClientInfo();

        // Validation and storage happen before sending. The values sent below come from the
        // returned record rather than from the raw request.
        Email email = saveEmail(address, subject, body, clientInfo);

        SendEmailResponse response = new SendEmailResponse();

        try {
            // The single recipient is wrapped in a one-element list to match the gateway's
            // recipient-list parameter.
            mailGateway.sendEmailMessage(Collections.singletonList(email.getAddress()), email.getSubject(),
                    email.getBody(), subtype);
            return response;
        } catch (Exception e) {
            log.error("Unable to send email", e);
            throw new NgwException(StatusCode.FAILED, e);
        }
    }

    private Email saveEmail(String address, String subject, String body, ClientInfo clientInfo) throws NgwException {
        // Rejecting here means an invalid address never reaches EmailFactory or the database.
        if (!Validator.getInstance().isValidEmail(address)) {
            throw new NgwException(StatusCode.INCORRECT_RECIPIENT_EMAIL,
                    "Incorrect recipient email address: " + address);
        }

        Email email = EmailFactory.createEmail(address, subject, body, clientInfo);
        // Returns the DAO's result, which process then uses as the source of the address, subject
        // and body it sends.
        return emailsDao.create(email);
    }

    @Override
    public SendEmailRequest getInstanceOfRequest(JSONObject jsonObject) {
        return new SendEmailRequest(jsonObject);
    }
}
