/*
 * Handles SMPP deliver_sm PDUs that arrive on a session. Those flagged as SMSC delivery receipts
 * update the stored outgoing message, found by source address and receipt id. All others are
 * decoded to text and passed to the shared incoming event processor as either a call or an SMS.
 * The DAO and event processor are fetched once from the NotificationGw singleton in the
 * constructor, so its database and processor must be ready before a receiver is created. Alert
 * notifications are ignored, and data_sm requests get a null result.
 */
package org.cyberix.softwlc.notification.service.sms.smpp;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.service.NotificationGw;
import org.cyberix.softwlc.notification.service.db.DbTools;
import org.cyberix.softwlc.notification.service.object.event.IncomingEventProcessor;
import org.jsmpp.bean.AlertNotification;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.DeliverSm;
import org.jsmpp.bean.DeliveryReceipt;
import org.jsmpp.bean.MessageType;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.MessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.util.InvalidDeliveryReceiptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обработчик для SMS, полученных по SMPP протоколу
 */
public class SmppMessageReceiver implements MessageReceiverListener {
    private static final Logger log = LoggerFactory.getLogger(SmppMessageReceiver.class);

    private final MessagesDao messagesDao;
    private final IncomingEventProcessor incomingEventProcessor;
    /**
     * Used only to recognise call notifications, whose text starts with this login followed by a
     * colon.
     */
    private final String login;

    /** Receives messages and updates their statuses */
    public SmppMessageReceiver(String login) {
        this.login = login;
        messagesDao = NotificationGw.getInstance().getDatabase().getMessagesDao();
        incomingEventProcessor = NotificationGw.getInstance().getIncomingEventProcessor();
    }

    @Override
    public void onAcceptDeliverSm(DeliverSm deliverSm) {
        // The esm_class flag alone chooses the path: receipt PDUs never reach the text decoding
        // below, and other PDUs never touch stored messages.
        if (MessageType.SMSC_DEL_RECEIPT.containedIn(deliverSm.getEsmClass())) {
            processDeliveryReceipt(deliverSm);
        } else {
            processRegularShortMessage(deliverSm);
        }
    }

    /**
     * Обработать входящую смс
     *
     * @param deliverSm сообщение
     */
    private void processRegularShortMessage(DeliverSm deliverSm) {
        byte encoding = deliverSm.getDataCoding();
        String message;
        // Data coding 8 is decoded as UTF-16 and every other value as UTF-8, so a payload in any
        // other single-byte coding may come out garbled.
        if (encoding == 8) {
            message = new String(deliverSm.getShortMessage(), StandardCharsets.UTF_16);
        } else {
            message = new String(deliverSm.getShortMessage(), StandardCharsets.UTF_8);
        }

        log.debug("Initial message: {}", Arrays.toString(deliverSm.getShortMessage()));
        log.debug("encoding: {}", deliverSm.getDataCoding());

        // Trimmed here but not in the receipt path, where the raw source address is used for the
        // database lookup.
        String phone = deliverSm.getSourceAddr().trim();

        log.info("Received message: '{}' from number {}.", message, phone);
        if (isCallNotification(message)) {
            incomingEventProcessor.processIncomingCall(phone);
        } else {
            incomingEventProcessor.processIncomingSms(phone, message);
        }
    }

    private boolean isCallNotification(String message) {
        // With login "gw", the text "gw: Missed CALL" or "gw: call" matches here through the
        // lowercase check. From any other prefix, only an uppercase "CALL" anywhere counts, so
        // "call me" is treated as an SMS.
        if (message.startsWith(login + ":") && message.toLowerCase(Locale.ROOT).contains("call")) {
            // Message from self
            return true;
        }
        return message.contains("CALL");
    }


    /**
     * Обработать квитанцию о доставке
     *
     * @param deliverSm сообщение
     */
    private void processDeliveryReceipt(DeliverSm deliverSm) {
        try {

            DeliveryReceipt delReceipt = deliverSm.getShortMessageAsDeliveryReceipt();

            // Left untrimmed, so it must match the stored phone exactly for the lookup below to
            // find the message.
            String phone = deliverSm.getSourceAddr();

            String smsId = delReceipt.getId(); // идентификатор сообщения
            String status = delReceipt.getFinalStatus().toString(); // конечный статус сообщения
            int partsSent = delReceipt.getSubmitted(); // кол-во отправленных сегментов
            int partsDelivered = delReceipt.getDelivered(); // кол-во доставленных сегментов
            Date submitDate = delReceipt.getSubmitDate();
            Date doneDate = delReceipt.getDoneDate();
            String errorCode = delReceipt.getError();

            log.info("Got delivery receipt {} for {}. Status: {}. Parts sent: {}. Parts delivered: {}." +
                            " Date sent: {}. Date status changed: {}", smsId, phone, status, partsSent, partsDelivered,
                    submitDate, doneDate);

            // Matched by both phone and SMSC message id; a receipt for an unknown pair is only
            // logged and dropped.
            Message item = messagesDao.find(phone, smsId);

            if (item == null) {
                log.warn("Unexpected delivery receipt {} for {} (text: '{}')", smsId, phone, delReceipt.getText());
                return;
            }

            // Part counts are saved before the error code is parsed, so they persist even when
            // parsing fails and the method returns early.
            item.setPartsSent(partsSent);
            item.setPartsDelivered(partsDelivered);
            item.setTimeUpdated(Instant.now());
            messagesDao.updateMessage(item);

            int answerCode;
            try {
                // A receipt error field such as "000" parses to 0. A non-numeric or null field
                // throws NumberFormatException, which records an error and returns, leaving the
                // status and code unchanged.
                answerCode = Integer.parseInt(errorCode);
            } catch (NumberFormatException e) {
                String description = "Can't parse answer code: " + errorCode;
                log.error(description);
                DbTools.onError(item, description);
                return;
            }
            item.setCode(answerCode);

            // Only the final status text "DELIVRD" marks the message delivered; any other state,
            // such as an expired or rejected receipt, becomes FAILED and is also reported through
            // onError.
            if (status.equals("DELIVRD")) {
                item.setStatus(MessageStatus.DELIVERED);
                log.debug("Delivered {} (code: {})", smsId, errorCode);
            } else {
                item.setStatus(MessageStatus.FAILED);
                String errorText = "Not delivered";
                log.error(errorText);
                DbTools.onError(item, errorText);
            }
            // Second update persists the code and status set after the first one.
            messagesDao.updateMessage(item);

        } catch (InvalidDeliveryReceiptException e) {
            // A receipt body that cannot be parsed changes no stored message; it is only logged.
            log.error("Error while attempting to receive delivery receipt", e);
        }
    }

    /**
     * Уведомления (alert notification) не обрабатываются
     *
     * @param alertNotification уведомление
     */
    @Override
    public void onAcceptAlertNotification(AlertNotification alertNotification) {
    }

    @Override
    public DataSmResult onAcceptDataSm(DataSm dataSm, Session source) {
        // No data_sm handling; the null result is returned straight to the SMPP library.
        return null;
    }
}
