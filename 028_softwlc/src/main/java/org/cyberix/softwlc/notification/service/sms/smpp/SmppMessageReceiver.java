package org.cyberix.softwlc.notification.service.sms.smpp;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.service.object.event.IncomingEventProcessor;
import org.jooq.tools.StringUtils;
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
import org.springframework.stereotype.Component;

/**
 * Обработчик сообщений, полученных с использованием протокола SMPP
 */
@Component
public class SmppMessageReceiver implements MessageReceiverListener {

    private static final Logger log = LoggerFactory.getLogger(SmppMessageReceiver.class);
    private final MessagesDao messagesDao;
    private final IncomingEventProcessor incomingEventProcessor;

    /**
     * Конструктор с dao
     *
     * @param database подключение к БД
     */
    public SmppMessageReceiver(NgwDatabase database, IncomingEventProcessor eventProcessor) {

        this.messagesDao = database.getMessagesDao();
        this.incomingEventProcessor = eventProcessor;
    }

    /**
     * Any text containing "call", in any case, counts as a call notice. Locale.ROOT keeps
     * lower-casing independent of the default locale.
     */
    private static boolean isCallNotification(String message) {

        return message.toLowerCase(Locale.ROOT).contains("call");
    }

    /**
     * Прием коротких сообщений и событий доставки
     *
     * @param deliverSm входящее сообщение
     */
    @Override
    public void onAcceptDeliverSm(DeliverSm deliverSm) {

        // Delivery receipts are flagged in esm_class; everything else is handled as ordinary
        // incoming text.
        if (MessageType.SMSC_DEL_RECEIPT.containedIn(deliverSm.getEsmClass())) {
            processDeliveryReceipt(deliverSm);
        } else {
            processRegularShortMessage(deliverSm);
        }
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private void processRegularShortMessage(DeliverSm deliverSm) {

        String message;
        byte encoding = deliverSm.getDataCoding();

        // Data coding 0x08 is UCS-2, two bytes per character. Every other coding is decoded as
        // UTF-8, so GSM 7-bit text decodes correctly only where it matches ASCII.
        if (encoding == 0x08) {
            // USC-2 - сложный случай - строка представлена
            // массивом из 2-х элементных символов (код UTF-16):

            message = new String(deliverSm.getShortMessage(), StandardCharsets.UTF_16);
        } else {
            message = new String(deliverSm.getShortMessage(), StandardCharsets.UTF_8);
        }

        // The source address is trimmed so padded numbers match the configured ones; a null
        // address would throw here.
        String phone = deliverSm.getSourceAddr().trim(); // Номер телефона

        log.debug("Initial message: {}, encoding: {}", Arrays.toString(deliverSm.getShortMessage()), encoding);
        log.info("Received message: '{}' from number {}.", message, phone);

        if (isCallNotification(message)) {
            incomingEventProcessor.processIncomingCall(phone);
        } else {
            // если сообщение не является уведомлением о звонке,
            // то считаем его полученной по SMS нотификацией и выполняем обычную логику
            incomingEventProcessor.processIncomingSms(phone, message);
        }
    }

    private void processDeliveryReceipt(DeliverSm deliverSm) {

        try {
            DeliveryReceipt delReceipt = deliverSm.getShortMessageAsDeliveryReceipt();

            String phone = deliverSm.getSourceAddr(); // Номер телефона
            String smsId = delReceipt.getId(); // Идентификатор SMS, присвоенный SMSC

            // Статус доставки: "DELIVRD" - обработано, "UNDELIV" - не доставлено, "REJECTD" - отклонено
            String status = delReceipt.getFinalStatus().toString();
            int partsSent = delReceipt.getSubmitted(); // Число отправленных сообщений
            int partsDelivered = delReceipt.getDelivered(); // Число доставленных сообщений
            Date submitDate = delReceipt.getSubmitDate(); // Время отправки
            Date doneDate = delReceipt.getDoneDate(); // Дата изменения статуса сообщения
            String errorCode = delReceipt.getError();

            log.info("Got delivery receipt {} for {}. Status: {}. Parts sent: {}. Parts delivered: {}."
                            + " Date sent: {}. Date status changed: {}", smsId, phone, status,
                    partsSent, partsDelivered, submitDate, doneDate);
            // Without an SMSC id no stored record can be matched, so the receipt is only logged.
            if (StringUtils.isEmpty(smsId)) {
                // устройство не смогло определить id, и retrieve не имеет смысла
                log.info("Skipping update for message due to missing smsId");

                return;
            }
            // Получаем сведения о сообщении из БД и обновляем статус
            Message item = messagesDao.find(phone, smsId);

            // Receipts with no stored record are logged and dropped without changing the database.
            if (item == null) {
                // пишем в лог сообщений, для которых не нашлись записи в бд - они могли прийти
                // при перезагрузки иди проблемах сетей, и в бд мы их не заносили
                log.warn("Unexpected delivery receipt {} for {} (text: '{}')", smsId, phone,
                        delReceipt.getText());

                return;
            }

            // Parts delivered and the update time are set before the error code is parsed, but
            // they are saved only if parsing succeeds.
            item.setPartsDelivered(partsDelivered);

            // время, может меняться, потому обновляем
            item.setTimeUpdated(Instant.now());

            try {
                // The error code comes as text, for example "000". If it is not numeric, the
                // method returns and nothing is written to the database.
                int answerCode =  Integer.parseInt(errorCode);
                item.setCode(answerCode);
            } catch (NumberFormatException e) {
                log.error("Can't parse answer code: {}", errorCode);

                return;
            }

            // Only DELIVRD counts as success. Every other final status, including unknown ones, is
            // stored as FAILED with a description.
            if (status.equals("DELIVRD")) {
                item.setStatus(MessageStatus.DELIVERED); // Доставлено
                log.debug("Delivered {} (code: {})", smsId, errorCode);
            } else {
                item.setStatus(MessageStatus.FAILED); // Не доставлено

                String errorText = String.format("Not delivered: id: %s, phone: %s", smsId, phone);
                log.error(errorText);

                item.setDescription(errorText);
                item.setStatus(MessageStatus.FAILED);
            }

            // Saves the new status, code, delivered parts, time and description in one update.
            messagesDao.updateMessage(item);
        } catch (InvalidDeliveryReceiptException e) {
            // An unparseable receipt is logged, and no record is touched.
            log.error("Error while attempting to receive delivery receipt", e);
        }
    }

    /**
     * Alert notifications are ignored.
     */
    @Override
    public void onAcceptAlertNotification(AlertNotification alertNotification) {
    }

    /**
     * Returning null from data_sm gives the SMPP library no result to build a reply from.
     */
    @Override
    public DataSmResult onAcceptDataSm(DataSm dataSm, Session source) {

        return null;
    }
}
