/*
 * Records incoming events in the incoming_events table and answers list, count and statistics
 * queries over them through jOOQ. Every read builds its WHERE clause in getConditionFromFilter,
 * which starts from AbstractDao.getCondition, with TIME_UPDATED as the time field, and then adds
 * portal and event-type filters. Event types are stored as the enum name and read back through
 * EventType.fromType. Statistics come in two shapes: counts per event type and chosen column, and
 * counts per event type and time bucket.
 */
package org.cyberix.softwlc.notification.database.jooq.impl;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;

import org.cyberix.softwlc.notification.database.jooq.IncomingEventsDao;
import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.IncomingEvent;
import org.cyberix.softwlc.notification.event.IncomingEventFilter;
import org.cyberix.softwlc.notification.generated.tables.IncomingEvents;
import org.cyberix.softwlc.notification.generated.tables.records.IncomingEventsRecord;
import org.cyberix.softwlc.notification.object.event.GroupedIncomingEventStats;
import org.cyberix.softwlc.notification.object.event.IncomingEventColumn;
import org.cyberix.softwlc.notification.object.event.IncomingEventQuery;
import org.cyberix.softwlc.notification.object.event.IntervalIncomingEventStats;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jetbrains.annotations.NotNull;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.DeleteConditionStep;
import org.jooq.Field;
import org.jooq.InsertSetMoreStep;
import org.jooq.SelectLimitAfterOffsetStep;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/**
 * Имплементация {@link IncomingEventsDao}
 */
public class IncomingEventsDaoImpl extends AbstractDao<IncomingEventsRecord, IncomingEvents> implements IncomingEventsDao {

    private static final IncomingEvents TABLE = IncomingEvents.INCOMING_EVENTS;
    private final DSLContext context;

    public IncomingEventsDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    public int count() {
        // Counts every row, ignoring any filter.
        return context.select(DSL.count()).from(TABLE).fetchOne().value1();
    }

    @Override
    public int count(IncomingEventFilter filter) {
        Condition condition = getConditionFromFilter(filter);
        return context.select(DSL.count()).from(TABLE).where(condition).fetchOne().value1();
    }

    @Override
    public List<IncomingEvent> getIncomingEvents(IncomingEventQuery query) {
        Condition condition = getConditionFromFilter(query.getFilter());
        // The offset is always applied, and 0 skips nothing. The limit is applied only when
        // positive, so limit 0 with offset 50 returns every matching row after the first 50.
        SelectLimitAfterOffsetStep<IncomingEventsRecord> prepareQuery =
                context.selectFrom(TABLE).where(condition).offset(query.getOffset());
        int limit = query.getLimit();
        if (limit > 0) {
            prepareQuery.limit(limit);
        }

        return prepareQuery.fetch(IncomingEventsDaoImpl::mapRecord);
    }

    @Override
    public List<GroupedIncomingEventStats> getGroupedStats(IncomingEventFilter filter, IncomingEventColumn groupColumn) {
        // SSID is grouped as "ssid@domain", so the same SSID in two domains gives two groups. Any
        // other column groups by the field that groupColumn supplies.
        Field<?> groupField;
        if (groupColumn == IncomingEventColumn.SSID) {
            groupField = DaoUtils.concat(TABLE.SSID, "@", TABLE.DOMAIN);
        } else {
            groupField = groupColumn.getField();
        }
        // The aliases keyCount and groupField, together with the event type column, are the names
        // fetchInto matches when it fills each GroupedIncomingEventStats.
        return
                context
                        .select(
                                TABLE.EVENT_TYPE,
                                DSL.count(TABLE.EVENT_TYPE).as("keyCount"),
                                groupField.as("groupField")
                        )
                        .from(TABLE)
                        .where(getConditionFromFilter(filter))
                        .groupBy(TABLE.EVENT_TYPE, groupField)
                        .fetchInto(GroupedIncomingEventStats.class);
    }

    @Override
    public List<IntervalIncomingEventStats> getIntervalStats(IncomingEventFilter filter, Duration step) {
        // Buckets events by unix_timestamp(TIME_UPDATED) divided by the step in whole seconds.
        // With a 3,600-second step, a timestamp of 7,200 falls in bucket 2. A 1.5-second step is
        // treated as 1 second because getSeconds drops the fraction.
        return context
                .select(
                        TABLE.EVENT_TYPE,
                        DaoUtils.unixTimestamp(TABLE.TIME_UPDATED).div(step.getSeconds()).cast(SQLDataType.INTEGER).as("time"),
                        DSL.count(TABLE.EVENT_TYPE).as("keyCount")
                )
                .from(TABLE)
                .where(getConditionFromFilter(filter))
                .groupBy(TABLE.EVENT_TYPE, TABLE.TIME_UPDATED.as("time"))
                .fetchInto(IntervalIncomingEventStats.class);
    }

    @Override
    public void insert(IncomingEvent item) {
        // Phone, event type (as its enum name), time, portal, SSID and message are always set.
        InsertSetMoreStep<IncomingEventsRecord> insert = context.insertInto(TABLE)
                .set(TABLE.PHONE, item.getPhone())
                .set(TABLE.EVENT_TYPE, item.getEventType().name())
                .set(TABLE.TIME_UPDATED, DaoUtils.instantToDate(item.getTimeUpdate()))
                .set(TABLE.PORTAL, item.getPortal())
                .set(TABLE.SSID, item.getSsid())
                .set(TABLE.MESSAGE, item.getMessage());
        // Domain and geo-domain are set only when non-null, so a missing value leaves the column
        // out of the INSERT and the database's default applies.
        Domain domain = item.getDomain();
        if (domain != null) {
            insert.set(TABLE.DOMAIN, domain);
        }
        Domain geoDomain = item.getGeoDomain();
        if (geoDomain != null) {
            insert.set(TABLE.GEO_DOMAIN, geoDomain);
        }
        insert.execute();
    }

    @Override
    public int delete(Instant before, int limit) {
        // Deletes rows whose TIME_UPDATED is strictly before the given instant; a limit of zero or
        // below removes all of them.
        DeleteConditionStep<IncomingEventsRecord> deleteQuery = context
                .deleteFrom(TABLE)
                .where(TABLE.TIME_UPDATED.lt(DaoUtils.instantToDate(before)));
        if (limit > 0)
            return deleteQuery.limit(limit).execute();
        else
            return deleteQuery.execute();
    }

    @Override
    public void optimizeTable() {
        // The OPTIMIZE TABLE statement is built from the generated table's name.
        String sql = String.format("optimize table %s", TABLE.getName());
        context.execute(sql);
    }

    private Condition getConditionFromFilter(IncomingEventFilter filter) {
        String portal = filter.getPortal();
        EventType eventType = filter.getEventType();
        Condition condition = super.getCondition(filter);
        // The portal is matched with LIKE, so any % or _ in the filter acts as a wildcard;
        // "lobby%" matches "lobby-2". The event type must equal the stored enum name exactly.
        if (portal != null) {
            condition = condition.and(TABLE.PORTAL.like(portal));
        }
        if (eventType != null) {
            condition = condition.and(TABLE.EVENT_TYPE.eq(eventType.name()));
        }
        return condition;
    }

    /**
     * TIME_UPDATED drives both the filter's time range and the retention delete.
     */
    @Override
    protected TableField<IncomingEventsRecord, LocalDateTime> getTimeField() {
        return TABLE.TIME_UPDATED;
    }

    @Override
    protected TableField<IncomingEventsRecord, Domain> getDomainField() {
        return TABLE.DOMAIN;
    }

    @Override
    protected TableField<IncomingEventsRecord, Domain> getGeoDomainField() {
        return TABLE.GEO_DOMAIN;
    }

    @Override
    protected TableField<IncomingEventsRecord, String> getSsidField() {
        return TABLE.SSID;
    }

    @NotNull
    private static IncomingEvent mapRecord(@NotNull IncomingEventsRecord record) {
        // EventType.fromType turns the stored name back into the enum, and TIME_UPDATED is
        // converted to an Instant in the system default zone.
        return new IncomingEvent(
                record.getPhone(),
                EventType.fromType(record.getEventType()),
                DaoUtils.dateToInstant(record.getTimeUpdated())
        )
                .setPortal(record.getPortal())
                .setSsid(record.getSsid())
                .setDomain(record.getDomain())
                .setGeoDomain(record.getGeoDomain())
                .setMessage(record.getMessage());
    }

}
