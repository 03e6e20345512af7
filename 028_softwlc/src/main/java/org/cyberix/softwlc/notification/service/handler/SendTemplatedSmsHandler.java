/*
 * Handles an SMS send request built from a template id and parameters instead of literal text. The
 * flow follows the plain SMS handler: validate the phone, insert a Message row, call the gateway's
 * sendTemplatedMessage, and update the row to SENT or FAILED. Because no text is sent, the stored
 * text records the template id and parameters. Besides SendSmsHandlerMetrics, it keeps a
 * Micrometer counter of templated sends that returned without error.
 */
package org.cyberix.softwlc.notification.service.handler;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.time.Instant;
import java.util.List;
import java.util.Map;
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
import org.cyberix.softwlc.notification.sms.SendSmsResponse;
import org.cyberix.softwlc.notification.sms.SendTemplatedSmsRequest;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Send Sms with template request handler
 */
@AsyncHandler(request = "sendTemplatedSms")
public class SendTemplatedSmsHandler extends SyncRequestHandler<SendTemplatedSmsRequest, SendSmsResponse> {
    @Nullable
    private final OutgoingSmsGateway outgoingSmsGateway;
    private final MessagesDao messagesDao;
    /**
     * Obtained by name from the registry; Micrometer returns the same counter for the same name
     * and tags, so every holder of the name shares one count.
     */
    private final Counter smsCounter;
    private final SendSmsHandlerMetrics metrics;

    public SendTemplatedSmsHandler(
            final NgwDatabase database,
            final MeterRegistry registry,
            @Autowired(required = false) @Nullable final OutgoingSmsGateway outgoingSmsGateway,
            SendSmsHandlerMetrics metrics
    ) {
        this.messagesDao = database.getMessagesDao();
        this.outgoingSmsGateway = outgoingSmsGateway;

        this.smsCounter = registry.counter("ngw_skk_sms_sent");
        this.metrics = metrics;
    }

    @Override
    public SendTemplatedSmsRequest getInstanceOfRequest(JSONObject request) {
        return new SendTemplatedSmsRequest(request);
    }

    @Override
    protected SendSmsResponse process(
            final RequestContext<SendTemplatedSmsRequest, ?> context
    ) throws Exception {
        // A missing gateway surfaces as a NullPointerException, which SyncRequestHandler reports
        // as FAILED.
        Objects.requireNonNull(outgoingSmsGateway, "SMS gateway is not initialized.");
        final SendTemplatedSmsRequest request = context.getRequest();

        final String type = request.getType();
        // Counted before the phone check, so invalid requests are included in the request metric.
        metrics.incrementRequest(type);

        // One leading "+" is removed; a null or empty phone fails isNumeric and ends as
        // INCORRECT_PHONE.
        final String phone = StringUtils.removeStart(request.getPhone(), "+");
        final String templateId = request.getTemplateId();
        final Map<String, String> params = request.getParams();

        if (!StringUtils.isNumeric(phone)) {
            metrics.incrementResponse(StatusCode.INCORRECT_PHONE.name());
            throw new NgwException(StatusCode.INCORRECT_PHONE, "Phone must be numeric");
        }

        final Message message = new Message();
        final ClientInfo clientInfo = request.getClientInfo();

        // Without client info, the message is stored under Domain.NO_DOMAIN.
        if (clientInfo != null) {
            message.setSsid(clientInfo.getSsid());
            message.setDomain(clientInfo.getDomain());
            message.setPortal(clientInfo.getPortal());
            message.setGeoDomain(clientInfo.getGeoDomain());
        } else {
            message.setDomain(Domain.NO_DOMAIN);
        }
        message.setPhone(phone);
        message.setType(type);
        // Records what was requested. For example, template "otp" with params {code=1234} is
        // stored as "templateId=otp, params={code=1234}". With null params the text ends in
        // "params=".
        message.setText("templateId=" + templateId + ", params=" + (params != null ? params.toString() : ""));
        message.setPartsSent(1);
        // Inserted before sending so the row and its id exist for the failure update and for the
        // reply.
        final int databaseId = messagesDao.setMessage(message);
        message.setId(databaseId);
        final CodeDetail codeDetail;

        try {
            codeDetail = outgoingSmsGateway.sendTemplatedMessage(message, templateId, params);
            // Incremented only when sendTemplatedMessage returns without throwing, including when
            // it returns null.
            smsCounter.increment();
        } catch (NgwException e) {
            message.setStatus(MessageStatus.FAILED);
            message.setDescription(e.getMessage());
            messagesDao.updateMessage(message);
            metrics.incrementResponse(e.getCode().name());
            throw e;
        }

        // A null result still ends as SENT, with partsSent left at 1.
        if (codeDetail != null) {
            if (codeDetail.getMessageIds() != null) {
                List<String> messageIds = codeDetail.getMessageIds();
                if (!messageIds.isEmpty()) {
                    // Only the first of the gateway's message ids is stored.
                    message.setMessageId(messageIds.get(0));
                }
            }
            message.setCode(codeDetail.getCode());
            message.setPartsSent(codeDetail.getParts());
            message.setDescription(codeDetail.getDetail());
        }
        message.setGatewayName(outgoingSmsGateway.getName());
        message.setStatus(MessageStatus.SENT);
        message.setTimeUpdated(Instant.now());
        messagesDao.updateMessage(message);
        metrics.incrementResponse(StatusCode.SUCCESS.name());
        // The reply carries the database id assigned at insert.
        return new SendSmsResponse(message.getId());
    }
}
