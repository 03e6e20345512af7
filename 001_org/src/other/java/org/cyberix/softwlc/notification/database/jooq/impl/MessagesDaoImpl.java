/*
 * Persists SMS messages in the messages table and reads them back as Message objects, including
 * paged lists and status statistics per time bucket or per grouping column. All filtered reads go
 * through the private getCondition, which extends the inherited AbstractDao condition with portal,
 * type and status checks. Writes go through createRecord, which turns a Message into a record and
 * clears the changed flag on every null column so those columns stay out of the generated
 * statement. Two mapRecord overloads convert rows back: one fills only a few fields from a partial
 * select, the other fills every field from a full record.
 */
package org.cyberix.softwlc.notification.database.jooq.impl;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.softwlc.notification.GroupedMessageStats;
import org.cyberix.softwlc.notification.IntervalMessageStats;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.database.jooq.Cleanable;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.generated.tables.Messages;
import org.cyberix.softwlc.notification.generated.tables.records.MessagesRecord;
import org.cyberix.softwlc.notification.object.message.MessageColumn;
import org.cyberix.softwlc.notification.object.message.MessageQuery;
import org.cyberix.softwlc.notification.sms.MessageFilter;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectLimitAfterOffsetStep;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

public class MessagesDaoImpl
        extends AbstractDao<MessagesRecord, Messages>
        implements MessagesDao, Cleanable {
    private static final Messages TABLE = Messages.MESSAGES;
    private final DSLContext context;

    /**
     * Package-private, so instances are created inside this package, as JooqDatabaseImpl does with
     * its shared context.
     */
    MessagesDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    public List<IntervalMessageStats> getIntervalStats(MessageFilter filter, Duration step) {
        // Per status and per bucket of Unix send time divided by the step in seconds, returns how
        // many messages there are and the sum of their sent parts; with a 60-second step, a
        // message sent at Unix time 120 falls into bucket 2.
        return context.select(
                TABLE.STATUS,
                DaoUtils.unixTimestamp(TABLE.TIME_SENT)
                        .div(step.getSeconds())
                        .cast(SQLDataType.INTEGER).as("time"),
                DSL.sum(TABLE.PARTS_SENT).as("partsSent"),
                DSL.count(TABLE.STATUS).as("statusCount")
        ).from(TABLE)
                .where(getCondition(filter))
                .groupBy(TABLE.STATUS, TABLE.TIME_SENT.as("time"))
                .fetchInto(IntervalMessageStats.class);
    }

    @Override
    public List<GroupedMessageStats> getGroupedStats(MessageFilter filter, MessageColumn groupColumn) {
        Field<?> groupField;
        if (groupColumn == MessageColumn.SSID) {
            // SSID grouping combines SSID and domain with "@" so equal SSIDs from different
            // domains are counted apart.
            groupField = DaoUtils.concat(TABLE.SSID, "@", TABLE.DOMAIN);
        }
        else {
            groupField = groupColumn.getField();
        }

        return context.select(
                TABLE.STATUS,
                DSL.sum(TABLE.PARTS_SENT).as("partsSent"),
                DSL.count(TABLE.STATUS).as("statusCount"),
                groupField.as("groupField")
        ).from(TABLE).where(getCondition(filter))
                .groupBy(TABLE.STATUS, groupField)
                .fetchInto(GroupedMessageStats.class);
    }

    @Override
    public List<Message> getMessages(MessageQuery query) {
        List<Field<?>> selectFields;

        // Only the requested columns are selected, but the mapper used below reads phone, domain,
        // send time and status, so the field list has to include those; other Message fields stay
        // unset in the result.
        selectFields = MessageQuery.toFieldList(query.getFields());

        Condition condition = getCondition(query.getFilter());

        SelectLimitAfterOffsetStep<Record> prepareQuery = context.select(selectFields)
                .from(TABLE).where(condition)
                .offset(query.getOffset());

        int limit = query.getLimit();

        // A limit of 0 or less leaves the query unlimited after the offset.
        if (limit > 0) {
            prepareQuery.limit(limit);
        }

        return prepareQuery.fetch(MessagesDaoImpl::mapRecord);
    }

    @Override
    public Message setMessage(Message message) {
        MessagesRecord newRecord = createRecord(message);
        // RETURNING hands back the inserted row, whose generated id is copied onto the same
        // Message that was passed in; that object, not a copy, is returned.
        newRecord = context.insertInto(TABLE)
                .set(newRecord)
                .returning()
                .fetchOne();
        message.setId(newRecord.getId());
        return message;
    }

    @Nullable
    @Override
    public Message find(String phone, String messageId) {
        // Looks up by message id and phone together; fetchOne gives null when nothing matches, and
        // that null is passed through.
        MessagesRecord messagesRecord =
                context.selectFrom(TABLE)
                        .where(TABLE.MESSAGE_ID.eq(messageId))
                        .and(TABLE.PHONE.eq(phone))
                        .fetchOne();

        return messagesRecord == null ? null : mapRecord(messagesRecord);
    }

    @Override
    public Message updateMessage(Message message) {
        MessagesRecord record = createRecord(message);
        // Null fields were marked unchanged by createRecord, so they keep their stored values
        // instead of being set to NULL; the argument is returned as given.
        context.executeUpdate(record);
        return message;
    }

    @Override
    public int delete(Instant before, int limit) {
        LocalDateTime beforeDate = DaoUtils.instantToDate(before);

        return context.deleteFrom(TABLE)
                .where(TABLE.TIME_SENT.lt(beforeDate))
                .limit(limit > 0 ? limit : Long.MAX_VALUE)
                .execute();
    }

    @Override
    public int count(@NotNull MessageFilter filter) {
        Condition condition = getCondition(filter);
        return context.select(DSL.count())
                .from(TABLE)
                .where(condition)
                .fetchOne().value1();
    }

    private Condition getCondition(MessageFilter filter) {
        String portal = filter.getPortal();
        String type = filter.getType();
        Set<MessageStatus> statusSet = filter.getStatusSet();

        Condition condition = super.getCondition(filter);

        if (portal != null) {
            condition = condition.and(TABLE.PORTAL.like(portal));
        }

        if (type != null) {
            condition = condition.and(TABLE.TYPE.eq(type));
        }

        // The status set must not be null; an empty set adds no restriction, and statuses are
        // compared by their numeric index, as the column stores them.
        if (statusSet.size() > 0) {
            condition = condition.and(TABLE.STATUS.in(statusSet.stream()
                    .map(MessageStatus::getIndex)
                    .collect(Collectors.toList()))
            );
        }

        return condition;
    }

    private static MessagesRecord createRecord(Message message) {
        MessagesRecord newRecord = new MessagesRecord();
        // Copies matching properties onto the record; the two times are set separately below
        // because Message holds Instant values while the columns hold LocalDateTime.
        newRecord.from(message);

        Instant timeSent = message.getTimeSent();
        Instant timeUpdated = message.getTimeUpdated();

        if (timeSent != null) {
            newRecord.setTimeSent(DaoUtils.instantToDate(message.getTimeSent()));
        }
        if (timeUpdated != null) {
            newRecord.setTimeUpdated(DaoUtils.instantToDate(message.getTimeUpdated()));
        }

        // Unset fields must not end up in the generated INSERT/UPDATE statement
        for (int i = 0; i < newRecord.size(); i++) {
            if (Objects.isNull(newRecord.get(i))) {
                // With the flag cleared, an INSERT leaves the column to its database default and
                // an UPDATE leaves the stored value in place.
                newRecord.changed(i, false);
            }
        }

        return newRecord;
    }

    private static Message mapRecord(Record record) {
        Message message = new Message();

        message.setPhone(record.getValue(MessageColumn.PHONE.getField(), String.class));
        message.setDomain(new Domain(record.get(TABLE.DOMAIN)));
        // The send time is read as a Timestamp and turned into an Instant, so it must be present
        // in the selected row.
        message.setTimeSent(record.getValue(MessageColumn.TIME_SENT.getField(), Timestamp.class).toInstant());
        message.setStatus(MessageStatus.fromIndex(
                record.getValue(MessageColumn.STATUS.getField(), int.class)));

        return message;
    }

    /**
     * Maps a full record, so, unlike the partial overload, every stored field including id, texts,
     * part counts and gateway name is filled.
     */
    private static Message mapRecord(MessagesRecord messagesRecord) {
        Message message = new Message();

        message.setId(messagesRecord.getId());
        message.setDomain(new Domain(messagesRecord.getDomain()));
        message.setGeoDomain(new Domain(messagesRecord.getGeoDomain()));
        message.setDescription(messagesRecord.getDescription());
        message.setPortal(messagesRecord.getPortal());
        message.setPhone(messagesRecord.getPhone());
        message.setSsid(messagesRecord.getSsid());
        message.setPartsSent(messagesRecord.getPartsSent());
        message.setPartsDelivered(messagesRecord.getPartsDelivered());
        message.setTimeSent(DaoUtils.dateToInstant(messagesRecord.getTimeSent()));
        message.setTimeUpdated(DaoUtils.dateToInstant(messagesRecord.getTimeUpdated()));
        message.setStatus(MessageStatus.fromIndex(messagesRecord.getStatus()));
        message.setType(messagesRecord.getType());
        message.setCode(messagesRecord.getCode());
        message.setText(messagesRecord.getText());
        message.setGatewayName(messagesRecord.getGatewayName());

        return message;
    }

    /**
     * Messages are aged and filtered by send time, the same column delete compares against.
     */
    @Override
    protected TableField<MessagesRecord, LocalDateTime> getTimeField() {
        return TABLE.TIME_SENT;
    }

    @Override
    protected TableField<MessagesRecord, String> getDomainField() {
        return TABLE.DOMAIN;
    }

    @Override
    protected TableField<MessagesRecord, String> getGeoDomainField() {
        return TABLE.GEO_DOMAIN;
    }

    @Override
    protected TableField<MessagesRecord, String> getSsidField() {
        return TABLE.SSID;
    }
}
