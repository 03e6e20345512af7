/*
 * Storage contract for incoming events: insertion, total and filtered counts, querying, statistics
 * grouped by a chosen column or split by a time period, and age-based cleanup inherited from
 * Cleanable.
 */
package org.cyberix.softwlc.notification.database.jooq;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.cyberix.softwlc.notification.event.IncomingEvent;
import org.cyberix.softwlc.notification.event.IncomingEventFilter;
import org.cyberix.softwlc.notification.object.event.GroupedIncomingEventStats;
import org.cyberix.softwlc.notification.object.event.IncomingEventColumn;
import org.cyberix.softwlc.notification.object.event.IncomingEventQuery;
import org.cyberix.softwlc.notification.object.event.IntervalIncomingEventStats;

public interface IncomingEventsDao extends Cleanable {
    int count();

    int count(IncomingEventFilter filter);
    
    List<IncomingEvent> getIncomingEvents(IncomingEventQuery query);

    List<GroupedIncomingEventStats> getGroupedStats(IncomingEventFilter filter, IncomingEventColumn column);

    List<IntervalIncomingEventStats> getIntervalStats(IncomingEventFilter filter, Duration period);

    @Override
    int delete(Instant before, int limit);

    /**
     * Returns nothing, so callers get no generated values back, unlike EmailsDao.create.
     */
    void insert(IncomingEvent event);
}
