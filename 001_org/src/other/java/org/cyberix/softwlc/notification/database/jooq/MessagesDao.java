/*
 * Storage contract for messages: interval and grouped statistics, query lookups, storing and
 * updating single messages, filtered counts and lookup by a key and value pair. It has no delete
 * of its own and inherits the one declared by Cleanable.
 */
package org.cyberix.softwlc.notification.database.jooq;

import java.time.Duration;
import java.util.List;

import org.cyberix.softwlc.notification.GroupedMessageStats;
import org.cyberix.softwlc.notification.IntervalMessageStats;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.object.message.MessageColumn;
import org.cyberix.softwlc.notification.object.message.MessageQuery;
import org.cyberix.softwlc.notification.sms.MessageFilter;
import org.jetbrains.annotations.Nullable;

public interface MessagesDao extends Cleanable {
    List<IntervalMessageStats> getIntervalStats(MessageFilter filter, Duration period);

    List<GroupedMessageStats> getGroupedStats(MessageFilter filter, MessageColumn column);

    List<Message> getMessages(MessageQuery query);

    Message setMessage(Message message);

    Message updateMessage(Message message);

    /**
     * May return null per its annotation, so callers must check the result.
     */
    @Nullable
    Message find(String key, String value);

    int count(MessageFilter filter);
}
