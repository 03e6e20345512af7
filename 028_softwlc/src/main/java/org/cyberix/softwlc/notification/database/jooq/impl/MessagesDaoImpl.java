/*
 * Reads and writes rows of the messages table through a jOOQ DSLContext and implements
 * MessagesDao. Filtered queries, counts and statistics share getCondition, which extends the
 * condition inherited from AbstractDao with portal, type and status restrictions. The four
 * protected getters hand that base class the table's time, domain, geo-domain and SSID columns.
 * Inserts and full updates go through createRecord, which copies a Message into a record, trims
 * long text, converts times and marks null fields as unchanged so they are left out of the SQL.
 */
package org.cyberix.softwlc.notification.database.jooq.impl;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.softwlc.notification.GroupedMessageStats;
import org.cyberix.softwlc.notification.IntervalMessageStats;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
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
import org.jooq.SelectLimitAfterOffsetStep;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

public class MessagesDaoImpl extends AbstractDao<MessagesRecord, Messages> implements MessagesDao {
    /**
     * Longest text and description that createRecord keeps; longer values are cut to this many
     * characters.
     */
    private static final int MAX_TEXT_MESSAGE_SIZE = 255;
    private static final int MAX_DESCRIPTION_MESSAGE_SIZE = 255;
    private static final Messages TABLE = Messages.MESSAGES;
    private final DSLContext context;

    MessagesDaoImpl(DSLContext context) {
        this.context = context;
    }

    /**
     * Counts messages and sums sent parts per status and time bucket. The bucket is the send time
     * in Unix seconds divided by the step, so with a one-hour step a message sent at 7200 seconds
     * falls in bucket 2. The step needs at least one whole second, since getSeconds drops any
     * fraction.
     */
    @Override
    public List<IntervalMessageStats> getByInterval(final MessageFilter filter, final Duration step) {
        return context.select(
                TABLE.STATUS,
                DaoUtils.unixTimestamp(TABLE.TIME_SENT)
                        .div(step.getSeconds())
                        .cast(SQLDataType.INTEGER)
                        .as("time"),
                DSL.sum(TABLE.PARTS_SENT).as("partsSent"),
                DSL.count(TABLE.STATUS).as("statusCount")
        )
                .from(TABLE)
                .where(getCondition(filter))
                .groupBy(TABLE.STATUS, TABLE.TIME_SENT.as("time"))
                .fetchInto(IntervalMessageStats.class);
    }

    @Override
    public List<GroupedMessageStats> getByGroup(final MessageFilter filter, final MessageColumn groupColumn) {
        final Field<?> group;
        // SSID grouping uses "ssid@domain", so equal SSIDs in different domains form separate
        // groups.
        if (groupColumn == MessageColumn.SSID) {
            group = DaoUtils.concat(TABLE.SSID, "@", TABLE.DOMAIN);
        } else {
            group = groupColumn.getField();
        }

        return context.select(
                TABLE.STATUS,
                DSL.sum(TABLE.PARTS_SENT).as("partsSent"),
                DSL.count(TABLE.STATUS).as("statusCount"),
                group.as("groupField")
        )
                .from(TABLE)
                .where(getCondition(filter))
                .groupBy(TABLE.STATUS, group)
                .fetchInto(GroupedMessageStats.class);
    }

    @Override
    public Message get(final int id) {
        return context.select()
                .from(TABLE)
                .where(TABLE.ID.eq(id))
                .fetchOneInto(Message.class);
    }

    @Override
    public List<Message> getList(final MessageQuery query) {
        final List<Field<?>> selectFields = MessageQuery.toFieldList(query.getFields());
        final Condition condition = getCondition(query.getFilter());
        // The offset is always applied; a limit of zero or less leaves the result unbounded.
        final SelectLimitAfterOffsetStep<org.jooq.Record> prepareQuery = context.select(selectFields)
                .from(TABLE)
                .where(condition)
                .offset(query.getOffset());
        int limit = query.getLimit();
        if (limit > 0) {
            prepareQuery.limit(limit);
        }
        return prepareQuery
                .fetchInto(Message.class);
    }

    @Override
    public int setMessage(final Message message) {
        final MessagesRecord newRecord = createRecord(message);
        // The insert asks the database to return the stored row, so the caller gets the id it was
        // stored under.
        final MessagesRecord record = context.insertInto(TABLE)
                .set(newRecord)
                .returning()
                .fetchOne();
        DaoUtils.assertNotNull(record, "record");

        return record.getId();
    }

    /**
     * Returns null when no row has both this message id and phone; fetchOneInto fails if more than
     * one row matches.
     */
    @Override
    @Nullable
    public Message find(final String phone, final String messageId) {
        return context.selectFrom(TABLE)
                .where(TABLE.MESSAGE_ID.eq(messageId))
                .and(TABLE.PHONE.eq(phone))
                .fetchOneInto(Message.class);
    }

    @Override
    public int updateMessage(final Message message) {
        // Only fields that are non-null in the message are changed, because createRecord marks
        // null fields as unchanged; the record's primary key selects the row.
        final MessagesRecord record = createRecord(message);
        final int count = context.executeUpdate(record);

        DaoUtils.assertNotZero(count, message.getId());
        return count;
    }

    @Override
    public int updateStatus(final int id, @NotNull final MessageStatus status) {
        final int count = context.update(TABLE)
                .set(TABLE.STATUS, status)
                .where(TABLE.ID.eq(id)).execute();

        DaoUtils.assertNotZero(count, id);
        return count;
    }

    @Override
    public int updateStatusWithParams(final int id, @NotNull final MessageStatus status,
                                      final String description, final LocalDateTime timeUpdated) {

        // The description is always overwritten, even with null, but a null timeUpdated keeps the
        // stored time through coalesce.
        int count = context.update(TABLE)
                .set(TABLE.STATUS, status)
                .set(TABLE.DESCRIPTION, description)
                .set(TABLE.TIME_UPDATED, DSL.coalesce(DSL.val(timeUpdated), TABLE.TIME_UPDATED))
                .where(TABLE.ID.eq(id)).execute();

        DaoUtils.assertNotZero(count, id);
        return count;
    }

    @Override
    public int delete(final Instant before, final int limit) {
        final LocalDateTime beforeDate = DaoUtils.instantToDate(before);

        // Removes rows sent before the given instant; a limit of 500 deletes at most 500 of them,
        // while zero or less removes every match.
        return context.deleteFrom(TABLE)
                .where(TABLE.TIME_SENT.lt(beforeDate))
                .limit(limit > 0 ? (long) limit : Long.MAX_VALUE)
                .execute();
    }

    @Override
    public void optimizeTable() {
        String sql = String.format("optimize table %s", TABLE.getName());
        context.execute(sql);
    }

    @Override
    public int count(@NotNull final MessageFilter filter) {
        Condition condition = getCondition(filter);

        return context.select(DSL.count())
                .from(TABLE)
                .where(condition)
                .fetchOne()
                .value1();
    }

    /**
     * Each filter part only narrows the result: a null portal or type and an empty status set add
     * nothing. The portal is matched with LIKE, so SQL wildcards in it act as patterns, and
     * statuses are compared by their index values.
     */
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

        if (statusSet.size() > 0) {
            condition = condition.and(TABLE.STATUS.in(
                    statusSet.stream()
                            .map(MessageStatus::getIndex)
                            .collect(Collectors.toList())
            ));
        }

        return condition;
    }

    private static MessagesRecord createRecord(final Message message) {
        MessagesRecord record = new MessagesRecord();
        record.from(message);

        final Instant timeSent = message.getTimeSent();
        final Instant timeUpdated = message.getTimeUpdated();

        // A 300-character text becomes its first 255 characters; null and shorter values pass
        // unchanged.
        Optional.ofNullable(record.getText())
                .filter(text -> text.length() > MAX_TEXT_MESSAGE_SIZE)
                .map(text -> text.substring(0, MAX_TEXT_MESSAGE_SIZE))
                .ifPresent(record::setText);

        Optional.ofNullable(record.getDescription())
                .filter(text -> text.length() > MAX_DESCRIPTION_MESSAGE_SIZE)
                .map(text -> text.substring(0, MAX_DESCRIPTION_MESSAGE_SIZE))
                .ifPresent(record::setDescription);

        // Times are set only when present, so a missing time stays null and is then excluded
        // below.
        if (timeSent != null) {
            record.setTimeSent(DaoUtils.instantToDate(message.getTimeSent()));
        }

        if (timeUpdated != null) {
            record.setTimeUpdated(DaoUtils.instantToDate(message.getTimeUpdated()));
        }

        // Null fields are marked unchanged so insert and update omit them, which leaves database
        // defaults or stored values in place instead of writing null.
        for (int i = 0; i < record.size(); ++i) {
            if (Objects.isNull(record.get(i))) {
                record.changed(i, false);
            }
        }

        return record;
    }

    /**
     * Tells AbstractDao to use the sent time as the message time column; the following getters
     * supply the domain, geo-domain and SSID columns the same way.
     */
    @Override
    protected TableField<MessagesRecord, LocalDateTime> getTimeField() {
        return TABLE.TIME_SENT;
    }

    @Override
    protected TableField<MessagesRecord, Domain> getDomainField() {
        return TABLE.DOMAIN;
    }

    @Override
    protected TableField<MessagesRecord, Domain> getGeoDomainField() {
        return TABLE.GEO_DOMAIN;
    }

    @Override
    protected TableField<MessagesRecord, String> getSsidField() {
        return TABLE.SSID;
    }
}
