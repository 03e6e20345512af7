/*
 * Serves the SKK SMS gateway's status traffic in two directions. A push endpoint applies batches
 * of status reports to stored messages, and a pull endpoint asks the gateway for one message's
 * status and stores it if it changed. Both paths turn the gateway's status text into the private
 * SkkStatus enum and then into a MessageStatus. The stored description is the status value, a
 * period and the gateway's description. Micrometer counters track received statuses per SkkStatus,
 * status queries and stored changes.
 */
package org.cyberix.softwlc.notification.service.httpapi;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.database.jooq.impl.EntityNotFoundException;
import org.cyberix.softwlc.notification.exception.IllegalInputException;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.object.skk.SkkMessageStatus;
import org.cyberix.softwlc.notification.service.object.skk.SkkMessages;
import org.cyberix.softwlc.notification.service.sms.http.skk.SkkGatewayOutgoing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnProperty(value = "sms.outgoing.config", havingValue = "skk.conf")
public final class SkkStatusController {
  private static final Logger log = LoggerFactory.getLogger(SkkStatusController.class);

  private final MessagesDao messagesDao;
  private final SkkGatewayOutgoing skkGateway;
  /**
   * Filled once in the constructor with one counter per SkkStatus constant, so every value
   * fromString can return has an entry.
   */
  private final Map<SkkStatus, Counter> receivedStatusesCounters;
  private final Counter statusRequestsCounter;
  private final Counter statusChangesCounter;

  public SkkStatusController(NgwDatabase database, MeterRegistry registry, @Autowired SkkGatewayOutgoing skkGateway) {
    messagesDao = database.getMessagesDao();
    receivedStatusesCounters = new HashMap<>();
    this.skkGateway = skkGateway;
    for (SkkStatus status : SkkStatus.values()) {
      // Every counter shares one metric name and is told apart by a "status" tag holding the
      // enum's text value, for example status=NotDelivered.
      receivedStatusesCounters.put(status, registry.counter("ngw_skk_received_statuses", new String[]{"status", status.value}));
    }
    statusRequestsCounter = registry.counter("ngw_skk_status_requests", new String[0]);
    statusChangesCounter = registry.counter("ngw_skk_status_changes", new String[0]);
  }

  @RequestMapping(value = "/receiveStatus", method = RequestMethod.POST)
  public ResponseEntity<?> receiveStatus(@RequestBody SkkMessages messages) {
    for (SkkMessageStatus msg : messages.getMessages()) {
      String messageId = msg.getMessageId();
      int dbId;
      try {
        dbId = Integer.parseInt(messageId);
      } catch (NumberFormatException e) {
        log.error("Can't get internal id for messageId = " + messageId);
        continue;
      }
      // Status text that is unknown or missing falls back to failed, so such reports are stored as
      // FAILED.
      SkkStatus skkStatus = SkkStatus.fromString(msg.getStatus());
      MessageStatus status = parseStatus(skkStatus);
      try {
        messagesDao.updateStatusWithParams(dbId, status, skkStatus.getValue() + ". " + msg.getDescription(), msg.getStatusDate());
        // Counters move only after the DAO update succeeds. A report for an unknown row is logged
        // and is not counted anywhere.
        receivedStatusesCounters.get(skkStatus).increment();
        statusChangesCounter.increment();
      } catch (EntityNotFoundException e) {
        log.error(e.getMessage());
        continue;
      }
      if (MessageStatus.FAILED.equals(status)) {
        // Logs the raw status text from the report, not the normalized enum value.
        log.info(skkGateway.getName() + ". Sending message with id '" + dbId + "' failed. Reason: " + msg.getStatus() + ". " + msg.getDescription());
      }
    }
    return ResponseEntity.ok().build();
  }

  @RequestMapping(value = "/getStatus", method = RequestMethod.GET)
  public SkkMessageStatus getStatus(@RequestParam Integer id) throws NgwException {
    if (id == null) throw new IllegalInputException("Id must be not empty.");
    Message msg = messagesDao.get(id);
    if (msg == null) throw new IllegalInputException("Message with this id does not exist.");
    Objects.requireNonNull(skkGateway, "Outgoing gateway is not configured");

    // Counted only after the id has been checked against the database, so requests for unknown ids
    // are not counted.
    statusRequestsCounter.increment();

    SkkMessageStatus result = skkGateway.getStatus(id);
    SkkStatus skkStatus = SkkStatus.fromString(result.getStatus());
    MessageStatus status = parseStatus(skkStatus);
    // Writes only when the mapped status differs from the stored one, so repeated polls of an
    // unchanged message leave the row and the change counter untouched. The gateway's answer is
    // returned either way.
    if (!status.equals(msg.getStatus())) {
      messagesDao.updateStatusWithParams(id, status, skkStatus.getValue() + ". " + result.getDescription(), result.getStatusDate());
      statusChangesCounter.increment();
    }
    return result;
  }

  private enum SkkStatus {
    transmitted("Transmitted"), delivered("Delivered"), not_delivered("NotDelivered"), expired("Expired"),
    failed("Failed"), rejected("Rejected"), deferred("Deferred");

    private final String value;

    SkkStatus(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    /**
     * Matches case-insensitively against the text values, so "delivered" and "DELIVERED" both give
     * delivered.
     */
    public static SkkStatus fromString(String s) {
      for (SkkStatus status : values()) {
        if (status.getValue().equalsIgnoreCase(s)) {
          return status;
        }
      }
      return failed;
    }
  }

  /**
   * Collapses the seven gateway statuses into three. Transmitted and deferred become SENT,
   * delivered becomes DELIVERED, and not_delivered, expired, failed and rejected all become
   * FAILED.
   */
  private MessageStatus parseStatus(SkkStatus skkStatus) {
    switch (skkStatus) {
      case transmitted:
      case deferred:
        return MessageStatus.SENT;
      case delivered:
        return MessageStatus.DELIVERED;
      default:
        return MessageStatus.FAILED;
    }
  }
}
