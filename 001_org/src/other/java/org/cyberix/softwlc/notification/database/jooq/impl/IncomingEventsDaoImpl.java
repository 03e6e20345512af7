/*
 * Stores and reads incoming events in the incoming-events table through jOOQ, and builds counts,
 * paged lists and grouped or time-bucketed statistics from them. Every read narrows rows with
 * getConditionFromFilter, which starts from the condition the inherited AbstractDao builds and
 * adds portal and event-type checks. The four protected getters at the end give that inherited
 * logic this table's time, domain, geo-domain and SSID columns. All statements go through the one
 * DSLContext passed to the constructor.
 */
package org.cyberix.softwlc.notification.database.jooq.impl;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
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
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.DeleteLimitStep;
import org.jooq.DeleteReturningStep;
import org.jooq.Field;
import org.jooq.SelectLimitAfterOffsetStep;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

public class IncomingEventsDaoImpl
        extends AbstractDao<IncomingEventsRecord, IncomingEvents>
        implements IncomingEventsDao {

    private static final IncomingEvents TABLE = IncomingEvents.INCOMING_EVENTS;
    private final DSLContext context;

    /**
     * The context is kept as given and reused for every statement, so its configuration fixes the
     * SQL dialect and rendering for all queries here.
     */
    public IncomingEventsDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    public int count() {
        // An aggregate count without GROUP BY always yields exactly one row, so fetchOne does not
        // return null here.
        return context.select(DSL.count())
                .from(TABLE)
                .fetchOne().value1();
    }

    @Override
    public int count(IncomingEventFilter filter) {
        Condition condition = getConditionFromFilter(filter);
        return context.select(DSL.count())
                .from(TABLE)
                .where(condition)
                .fetchOne().value1();
    }

    @Override
    public List<IncomingEvent> getIncomingEvents(IncomingEventQuery query) {
        // The offset is always applied, but the limit only when it is positive, so a limit of 0 or
        // less returns every matching row after the offset.
        Condition condition = getConditionFromFilter(query.getFilter());

        SelectLimitAfterOffsetStep<IncomingEventsRecord> prepareQuery = context
                .selectFrom(TABLE)
                .where(condition)
                .offset(query.getOffset());

        int limit = query.getLimit();

        if (limit > 0) {
            prepareQuery.limit(limit);
        }

        return prepareQuery.fetchInto(IncomingEvent.class);
    }

    @Override
    public List<GroupedIncomingEventStats> getGroupedStats(IncomingEventFilter filter,
                                                           IncomingEventColumn groupColumn) {
        Field<?> groupField;
        // SSID grouping uses SSID and domain joined with "@" rather than the bare SSID, so the
        // same SSID under two domains, such as guest in domain a and domain b, falls into two
        // groups, guest@a and guest@b.
        if (groupColumn == IncomingEventColumn.SSID) {
            groupField = DaoUtils.concat(TABLE.SSID, "@", TABLE.DOMAIN);
        }
        else {
            groupField = groupColumn.getField();
        }

        // Each result row holds one event type, the value of the group field and the number of
        // matching events with that pair, mapped by the aliases keyCount and groupField.
        return context
                .select(
                        TABLE.EVENT_TYPE,
                        DSL.count(TABLE.EVENT_TYPE).as("keyCount"),
                        groupField.as("groupField")
                ).from(TABLE).where(getConditionFromFilter(filter))
                .groupBy(TABLE.EVENT_TYPE, groupField)
                .fetchInto(GroupedIncomingEventStats.class);
    }

    @Override
    public List<IntervalIncomingEventStats> getIntervalStats(IncomingEventFilter filter, Duration step) {
        // The bucket index is the Unix time divided by the step in seconds, so with a one-hour
        // step an event at Unix time 7200 lands in bucket 2; each row then counts one event type
        // within one bucket.
        return context.select(
                TABLE.EVENT_TYPE,
                DaoUtils.unixTimestamp(TABLE.TIME_UPDATED)
                        .div(step.getSeconds())
                        .cast(SQLDataType.INTEGER)
                        .as("time"),
                DSL.count(TABLE.EVENT_TYPE).as("keyCount")
        ).from(TABLE)
                .where(getConditionFromFilter(filter))
                .groupBy(TABLE.EVENT_TYPE, TABLE.TIME_UPDATED.as("time"))
                .fetchInto(IntervalIncomingEventStats.class);
    }

    @Override
    public void insert(IncomingEvent item) {
        context
                .insertInto(TABLE)
                .set(TABLE.PHONE, item.getPhone())
                .set(TABLE.EVENT_TYPE, item.getEventType().name())
                .set(TABLE.TIME_UPDATED, LocalDateTime.ofInstant(Instant.now(), ZoneOffset.UTC))
                .set(TABLE.PORTAL, item.getPortal())
                .set(TABLE.SSID, item.getSsid())
                .set(TABLE.DOMAIN, item.getDomain().value())
                .set(TABLE.GEO_DOMAIN, item.getGeoDomain().value())
                .set(TABLE.MESSAGE, item.getMessage())
                .execute();
    }

    @Override
    public int delete(Instant before, int limit) {
        LocalDateTime beforeDate = DaoUtils.instantToDate(before);

        DeleteLimitStep<IncomingEventsRecord> deleteStep = context.deleteFrom(TABLE)
                .where(TABLE.TIME_UPDATED.lt(beforeDate));

        DeleteReturningStep<IncomingEventsRecord> limitStep;

        // With a limit of 0 or less no LIMIT is added, so every row older than the cut-off is
        // removed; the return value is the number of rows deleted.
        if (limit > 0) {
            limitStep = deleteStep.limit(limit);
        } else {
            limitStep = deleteStep;
        }

        return limitStep.execute();
    }

    private Condition getConditionFromFilter(IncomingEventFilter filter) {
        String portal = filter.getPortal();
        EventType eventType = filter.getEventType();

        Condition condition = getCondition(filter);

        if (portal != null) {
            // LIKE is used, so % and _ inside the filter's portal act as wildcards; a null portal
            // or event type adds no restriction.
            condition = condition.and(TABLE.PORTAL.like(portal));
        }

        if (eventType != null) {
            condition = condition.and(TABLE.EVENT_TYPE.eq(eventType.name()));
        }

        return condition;
    }

    /**
     * Incoming events are aged and filtered by their update time, which is also the column delete
     * compares against.
     */
    @Override
    protected TableField<IncomingEventsRecord, LocalDateTime> getTimeField() {
        return TABLE.TIME_UPDATED;
    }

    @Override
    protected TableField<IncomingEventsRecord, String> getDomainField() {
        return TABLE.DOMAIN;
    }

    @Override
    protected TableField<IncomingEventsRecord, String> getGeoDomainField() {
        return TABLE.GEO_DOMAIN;
    }

    @Override
    protected TableField<IncomingEventsRecord, String> getSsidField() {
        return TABLE.SSID;
    }
}
