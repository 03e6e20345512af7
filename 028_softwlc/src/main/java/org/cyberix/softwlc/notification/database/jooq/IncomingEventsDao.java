/*
 * Storage contract for incoming events, covering insertion, counts and queries, with statistics by
 * column and by time interval. Age-based deletion and table optimization come from Cleanable.
 */
package org.cyberix.softwlc.notification.database.jooq;

import java.time.Duration;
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

    /**
     * Returns statistics for the events matching the filter, broken down by the given column.
     */
    List<GroupedIncomingEventStats> getGroupedStats(IncomingEventFilter filter, IncomingEventColumn col);

    /**
     * Returns statistics for the events matching the filter, split into time buckets of the given
     * length.
     */
    List<IntervalIncomingEventStats> getIntervalStats(IncomingEventFilter filter, Duration interval);

    void insert(IncomingEvent event);

}
