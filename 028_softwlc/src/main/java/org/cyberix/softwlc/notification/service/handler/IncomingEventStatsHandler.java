/*
 * Produces incoming-event statistics grouped by a requested column. The group-by alias is resolved
 * to an IncomingEventColumn and the EventFilter is converted to an IncomingEventFilter.
 * IncomingEventsDao then returns rows that each carry a group value, an event type and a count.
 * process folds the rows into one EventStatistics per group value, setting each row's count under
 * its event type, and returns the map with an identity key mapper.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.cyberix.softwlc.notification.database.jooq.IncomingEventsDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.event.EventFilter;
import org.cyberix.softwlc.notification.event.EventStatistics;
import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetIncomingEventStatsRequest;
import org.cyberix.softwlc.notification.event.IncomingEventFilter;
import org.cyberix.softwlc.notification.object.event.GroupedIncomingEventStats;
import org.cyberix.softwlc.notification.object.event.IncomingEventColumn;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.stats.GroupByField;
import org.cyberix.softwlc.notification.stats.StatsResponse;
import org.json.JSONObject;

/**
 * Handler for statistics of incoming events
 */
@AsyncHandler(request = "getIncomingEventStatsRequest")
public final class IncomingEventStatsHandler
        extends SyncRequestHandler<GetIncomingEventStatsRequest, StatsResponse<String, EventStatistics>> {

    /**
     * Obtained once from NgwDatabase in the constructor and reused for every request.
     */
    private final IncomingEventsDao incomingEventsDao;

    /**
     * Ctor
     *
     * @param database database access object
     */
    public IncomingEventStatsHandler(NgwDatabase database) {
        incomingEventsDao = database.getIncomingEventDao();
    }

    @Override
    protected StatsResponse<String, EventStatistics> process(RequestContext<GetIncomingEventStatsRequest, ?> context) {
        GetIncomingEventStatsRequest request = context.getRequest();

        EventFilter filter = request.getFilter();
        GroupByField groupByField = request.getGroupByField();
        // The alias from the request has to correspond to an IncomingEventColumn alias for the
        // grouping to resolve.
        IncomingEventColumn groupByColumn = IncomingEventColumn.byAlias(groupByField.getAlias());

        IncomingEventFilter incomingEventFilter = filter.toIncomingEventFilter();

        List<GroupedIncomingEventStats> counters =
                incomingEventsDao.getGroupedStats(incomingEventFilter, groupByColumn);

        Map<String, EventStatistics> stats = new HashMap<>();
        // Rows with the same group value share one EventStatistics. For example, rows (k, type X,
        // 4) and (k, type Y, 7) give one entry for k, with X set to 4 and Y set to 7.
        for (GroupedIncomingEventStats counter : counters) {
            String key = counter.getGroupField();
            EventStatistics statsItem;

            if (stats.containsKey(key)) {
                statsItem = stats.get(key);
            } else {
                statsItem = new EventStatistics();
                stats.put(key, statsItem);
            }

            EventType type = counter.getEventType();
            long count = counter.getKeyCount();

            // Each row contributes its count under its own event type within the entry for its
            // group value.
            statsItem.setCount(type, count);
        }

        // Keys are passed with an identity mapper, so the DAO's group values are used as they are.
        return new StatsResponse<>(stats, Function.identity());
    }

    @Override
    public GetIncomingEventStatsRequest getInstanceOfRequest(JSONObject jsonObject) {
        return new GetIncomingEventStatsRequest(jsonObject);
    }
}
