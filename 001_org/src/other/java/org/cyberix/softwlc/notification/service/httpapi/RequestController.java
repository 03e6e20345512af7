/*
 * Exposes two POST endpoints that send an SMS or an email at once from a JSON body. The SMS path
 * checks the phone, stores the message through the messages DAO, borrows a gateway from the shared
 * pool, sends, and always returns the gateway. The email path builds an Email and passes it to the
 * email handler. A bad phone raises IllegalInputException, which the advice class in this package
 * maps to 400.
 */
package org.cyberix.softwlc.notification.service.httpapi;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.database.factory.EmailFactory;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.exception.IllegalInputException;
import org.cyberix.softwlc.notification.object.email.Email;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.handler.SendEmailHandler;
import org.cyberix.softwlc.notification.service.pool.SmsGatewayPool;
import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.http.rtk.RtkSender;
import org.cyberix.softwlc.notification.stats.Domain;
import org.json.JSONObject;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Class presents the controller for sending sms and email messages
 * by direct http request. Used low level transport i.e.
 * {@link org.cyberix.softwlc.notification.service.handler.SendEmailHandler} for sending email
 * and each dispatcher real class for sending sms (not it's proxy).
 */
@RestController
public final class RequestController {

    private final SendEmailHandler sendEmailHandler;
    private final SmsGatewayPool gatewayPool;
    private final MessagesDao messagesDao;

    /**
     * Creates new controller by given data.
     * @param database          database instance
     * @param sendEmailHandler  email transport
     * @param smsGatewayPool    sms sending transport
     */
    public RequestController(NgwDatabase database,
                             SendEmailHandler sendEmailHandler,
                             SmsGatewayPool smsGatewayPool) {
        // Only the messages DAO is kept from the database, and it is used to store each SMS before
        // it is sent.
        this.messagesDao = database.getMessagesDao();
        this.sendEmailHandler = sendEmailHandler;
        this.gatewayPool = smsGatewayPool;
    }

    @RequestMapping(value = "/sms", method = RequestMethod.POST)
    public JSONObject sendSms(@RequestBody JSONObject json)
            throws Exception {

        // One leading plus is stripped, so "+12345" becomes "12345". A string such as "" or
        // "12-45" fails isNumeric and is rejected before anything is stored.
        String phone = StringUtils.removeStart(json.getString("phone"), "+");
        if (!StringUtils.isNumeric(phone)) {
            throw new IllegalInputException("Phone must be numeric.");
        }

        String text = json.getString("message");

        CodeDetail codeDetail = sendSms(phone, text);

        // The gateway's result code and detail are returned to the caller as {"code": ...,
        // "detail": ...}.
        return new JSONObject()
                .put("code", codeDetail.getCode())
                .put("detail", codeDetail.getDetail());
    }

    @RequestMapping(value = "/email", method = RequestMethod.POST)
    public void sendEmail(@RequestBody JSONObject json) throws Exception {

        String address = json.getString("to");
        String text = json.getString("message");
        // The subject is optional because optString yields an empty string when it is absent. A
        // missing "to" or "message" makes getString throw instead.
        String subject = json.optString("subject");

        Email email = EmailFactory.createEmail(address, subject, text);

        sendEmailHandler.sendEmail(email);
    }

    private CodeDetail sendSms(String phone, String text) throws Exception {
        Message item = new Message();
        item.setPhone(phone);
        item.setType("http");
        item.setText(text);
        item.setDomain(Domain.NO_DOMAIN);
        // The message is stored with type "http" and no domain before any gateway is touched, so
        // it is recorded even if sending then fails.
        messagesDao.setMessage(item);

        SmsGate smsGate = gatewayPool.borrowObject();

        CodeDetail codeDetail;
        try {
            // RtkSender gateways go through their own sendSms overload with the extra arguments
            // shown. Every other gateway uses sendTextSms on the stored message.
            if (smsGate instanceof RtkSender) {
                codeDetail = ((RtkSender)smsGate).sendSms(item, "1", phone, text, null);
            } else {
                codeDetail = smsGate.sendTextSms(item);
            }
        } finally {
            // Returning the gateway in finally keeps the pool from losing it when sending throws.
            gatewayPool.returnObject(smsGate);
        }

        return codeDetail;
    }
}
