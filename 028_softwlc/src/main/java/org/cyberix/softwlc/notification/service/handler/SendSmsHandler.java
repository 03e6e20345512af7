/*
 * Handles a plain SMS send request. It normalises and checks the phone number, inserts a Message
 * row to get its database id, and sends the message through the OutgoingSmsGateway. It then
 * updates that same row to SENT with the gateway's result, or to FAILED with the error text.
 * SendSmsHandlerMetrics counts each request by message type and each outcome by status code name.
 * The reply carries the database id, not the gateway's message id.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.metrics.handler.SendSmsHandlerMetrics;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.cyberix.softwlc.notification.sms.SendSmsRequest;
import org.cyberix.softwlc.notification.sms.SendSmsResponse;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Send SMS request handler
 */
@AsyncHandler(request = "sendSms")
public final class SendSmsHandler extends SyncRequestHandler<SendSmsRequest, SendSmsResponse> {
    /**
     * Null when no gateway bean is injected; process then fails at once, and SyncRequestHandler
     * reports it as FAILED.
     */
    @Nullable
    private final OutgoingSmsGateway outgoingSmsGateway;
    private final MessagesDao messagesDao;
    private final SendSmsHandlerMetrics metrics;

    public SendSmsHandler(
            final NgwDatabase database,
            @Autowired(required = false) @Nullable final OutgoingSmsGateway outgoingSmsGateway,
            SendSmsHandlerMetrics metrics
    ) {
        this.messagesDao = database.getMessagesDao();
        this.outgoingSmsGateway = outgoingSmsGateway;
        this.metrics = metrics;
    }

    @Override
    protected SendSmsResponse process(final RequestContext<SendSmsRequest, ?> context) throws Exception {
        Objects.requireNonNull(this.outgoingSmsGateway, "SMS gateway is not initialized.");
        final SendSmsRequest request = context.getRequest();

        // Counted before validation, so rejected requests still show up in the request metric.
        metrics.incrementRequest(request.getType());

        // StringUtils.removeStart drops one leading "+", so "+79001234567" becomes "79001234567".
        // A null phone stays null, and isNumeric returns false for null and for "", so both end as
        // INCORRECT_PHONE.
        final String phone = StringUtils.removeStart(request.getPhone(), "+");
        final String pass = request.getPassword();
        final String timeOut = request.getSessionTimeout();
        final String text = request.getText();
        final String type = request.getType();
        final boolean preferParametrizedSending = request.isPreferParametrizedSending();

        if (!StringUtils.isNumeric(phone)) {
            metrics.incrementResponse(StatusCode.INCORRECT_PHONE.name());
            throw new NgwException(StatusCode.INCORRECT_PHONE, "Phone must be numeric");
        }

        final Message message = new Message();
        final ClientInfo clientInfo = request.getClientInfo();
        // Client info is optional; without it the message is filed under Domain.NO_DOMAIN.
        if (clientInfo != null) {
            message.setSsid(clientInfo.getSsid());
            message.setDomain(clientInfo.getDomain());
            message.setPortal(clientInfo.getPortal());
            message.setGeoDomain(clientInfo.getGeoDomain());
        } else {
            message.setDomain(Domain.NO_DOMAIN);
        }
        message.setPhone(phone);
        message.setText(text);
        message.setType(type);
        // A starting value of one part; a gateway result below replaces it with the actual part
        // count.
        message.setPartsSent(1);
        // The row is inserted before sending, so both the failure update and the reply refer to an
        // existing database id.
        final int databaseId = messagesDao.setMessage(message);
        message.setId(databaseId);
        final CodeDetail codeDetail;

        try {
            codeDetail = this.outgoingSmsGateway.sendMessage(message, pass, timeOut, preferParametrizedSending);
        } catch (NgwException e) {
            message.setStatus(MessageStatus.FAILED);
            message.setDescription(e.getMessage());
            messagesDao.updateMessage(message);
            metrics.incrementResponse(e.getCode().name());
            throw e;
        }

        // A null result still leads to SENT, with partsSent left at 1 and no code or description.
        if (codeDetail != null) {
            if (codeDetail.getMessageIds() != null) {
                List<String> messageIds = codeDetail.getMessageIds();
                if (!messageIds.isEmpty()) {
                    // Only the first gateway message id is kept, even when the gateway reports
                    // several.
                    message.setMessageId(messageIds.get(0));
                }
            }
            message.setCode(codeDetail.getCode());
            message.setPartsSent(codeDetail.getParts());
            message.setDescription(codeDetail.getDetail());
        }
        message.setGatewayName(this.outgoingSmsGateway.getName());
        message.setStatus(MessageStatus.SENT);
        // The update time is set only on this success path.
        message.setTimeUpdated(Instant.now());
        messagesDao.updateMessage(message);
        metrics.incrementResponse(StatusCode.SUCCESS.name());
        return new SendSmsResponse(message.getId());
    }

    @Override
    public SendSmsRequest getInstanceOfRequest(JSONObject request) {
        return new SendSmsRequest(request);
    }
}
