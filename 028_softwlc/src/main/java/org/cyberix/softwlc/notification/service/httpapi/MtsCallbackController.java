/*
 * Receives batches of delivery-status callbacks from the MTS SMS gateway and writes each result
 * onto the stored message row. Each item's message id is parsed as the internal database id. Its
 * MTS code is mapped through MtsStatus to a MessageStatus and a description, and the event time is
 * converted to server-local time before the DAO update. Items whose id can't be parsed or matched
 * to a row are logged and skipped, so the rest of the batch still applies. Failed deliveries are
 * also logged with any internal MTS error codes.
 */
package org.cyberix.softwlc.notification.service.httpapi;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.StringJoiner;

import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.database.jooq.impl.EntityNotFoundException;
import org.cyberix.softwlc.notification.service.sms.http.mts.MtsStatus;
import org.cyberix.softwlc.notification.service.sms.http.mts.dto.callback.MtsCallbackDto;
import org.cyberix.softwlc.notification.service.sms.http.mts.dto.callback.MtsCallbackItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller to handle incoming MTS callbacks.
 */
@RestController
@ConditionalOnProperty(value = "sms.outgoing.config", havingValue = "mts.conf")
public final class MtsCallbackController {
  private static final Logger log = LoggerFactory.getLogger(MtsCallbackController.class);

  private static final String INTERNAL_MTS_CODES_DELIMITER = ", ";

  private final MessagesDao messagesDao;

  public MtsCallbackController(NgwDatabase database) {
    messagesDao = database.getMessagesDao();
  }

  /**
   * Handle array of incoming in request body callbacks.
   * Put new status and description into SMS data base and log failed SMS callbacks.
   *
   * @param callbacks MTS callback array. Message ids are internal SMS message IDs
   * @return Empty body with {@code 204 No Content} code
   */
  @PostMapping("/mts/callback")
  public ResponseEntity<?> processCallback(@RequestBody MtsCallbackDto callbacks) {
    for (MtsCallbackItem callback : callbacks.getCallbacks()) {
      String messageId = callback.getMessageId();
      int dbId;

      try {
        // The callback carries the id assigned when the message was stored, so a non-numeric value
        // cannot match any row.
        dbId = Integer.parseInt(messageId);
      } catch (NumberFormatException e) {
        log.error("Can't get internal id for messageId = " + messageId);
        continue;
      }

      MtsStatus mtsStatus = MtsStatus.getByCode(callback.getStatus());

      MessageStatus messageStatus = mtsStatus.asMessageStatus();
      String mtsStatusDescription = mtsStatus.getDescription();

      try {
        messagesDao.updateStatusWithParams(
                dbId,
                messageStatus,
                mtsStatusDescription,
                OffsetDateTime.parse(callback.getEventAt(), DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                        .atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
      } catch (EntityNotFoundException e) {
        log.error(e.getMessage());
        // A missing row only skips this item, so the failure log below is not written for it.
        continue;
      }

      if (MessageStatus.FAILED.equals(messageStatus)) {
        log.info(getFailedSmsLogMessage(callback, dbId, mtsStatusDescription));
      }
    }
    return ResponseEntity.noContent().build();
  }

  /**
   * Builds the failure log line and appends internal codes only when there are some. For id 42 and
   * codes [3, 7] the line ends with "with internal MTS error codes: 3, 7".
   */
  private String getFailedSmsLogMessage(MtsCallbackItem callback, int dbId, String mtsStatusDescription) {
    String failedSmsSentMessage = "MtsGate. Sending message with id '" + dbId + "' failed with status: " + mtsStatusDescription;
    List<Integer> internalErrors = callback.getInternalErrors();

    if (!CollectionUtils.isEmpty(internalErrors)) {
      StringJoiner formattedMtsCodes = new StringJoiner(INTERNAL_MTS_CODES_DELIMITER);
      internalErrors.forEach(errorCode -> formattedMtsCodes.add(String.valueOf(errorCode)));
      failedSmsSentMessage += " with internal MTS error codes: " + formattedMtsCodes;
    }

    return failedSmsSentMessage;
  }
}
