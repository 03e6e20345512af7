package org.cyberix.softwlc.notification.database.jooq;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.cyberix.softwlc.notification.GroupedMessageStats;
import org.cyberix.softwlc.notification.IntervalMessageStats;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.object.message.MessageColumn;
import org.cyberix.softwlc.notification.object.message.MessageQuery;
import org.cyberix.softwlc.notification.sms.MessageFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Storage for messages, with status updates and stats, plus cleanup via Cleanable.
 */
public interface MessagesDao extends Cleanable {
    List<IntervalMessageStats> getByInterval(MessageFilter filter, Duration interval);

    List<GroupedMessageStats> getByGroup(MessageFilter filter, MessageColumn column);

    List<Message> getList(MessageQuery query);

    /**
     * Returns an int result of the insert.
     */
    int setMessage(Message message);

    int updateMessage(Message message);

    /**
     * These methods return an int from the update; the status argument must not be null.
     */
    int updateStatus(int id, @NotNull MessageStatus status);

    /**
     * Also records a description and, when given, the update time together with the status.
     */
    int updateStatusWithParams(int id, @NotNull MessageStatus status, String description, LocalDateTime timeUpdated);

    Message get(int id);

    /**
     * Lookup by phone and the gateway's message id; returns null when no match exists.
     */
    @Nullable
    Message find(String phone, String messageId);

    int count(MessageFilter filter);
}
