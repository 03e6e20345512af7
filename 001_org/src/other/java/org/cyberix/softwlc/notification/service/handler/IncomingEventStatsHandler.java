/*
 * Builds incoming-event statistics grouped by a requested field. The alias of the group-by field
 * selects an IncomingEventColumn, and the DAO returns counters per group value and event type
 * under the converted filter. These counters are folded into one EventStatistics per group value.
 * The string keys are passed to the response unchanged through Function.identity().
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
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.stats.GroupByField;
import org.cyberix.softwlc.notification.stats.StatsResponse;
import org.springframework.stereotype.Component;

/**
 * Обработчик запроса на получение статистики по событиям.
 */
@Component
public final class IncomingEventStatsHandler
        extends SyncRequestHandler<GetIncomingEventStatsRequest, StatsResponse<String, EventStatistics>> {

    private final IncomingEventsDao incomingEventsDao;

    /**
     * Создает экземпляр обработчика запроса на получение статистики по событиям
     *
     * @param database подключение к БД
     */
    public IncomingEventStatsHandler(NgwDatabase database) {
        this.incomingEventsDao = database.getIncomingEventDao();
    }

    @Override
    protected StatsResponse<String, EventStatistics> process(RequestContext<GetIncomingEventStatsRequest, ?> context) {
        GetIncomingEventStatsRequest request = context.getRequest();
        EventFilter filter = request.getFilter();
        GroupByField groupByField = request.getGroupByField();
        // Which aliases are accepted, and what happens to an unknown one, is decided by
        // IncomingEventColumn.byAlias.
        IncomingEventColumn groupByColumn = IncomingEventColumn.byAlias(groupByField.getAlias());
        IncomingEventFilter incomingEventFilter = filter.toIncomingEventFilter();
        List<GroupedIncomingEventStats> counters = incomingEventsDao.getGroupedStats(
                incomingEventFilter, groupByColumn);
        Map<String, EventStatistics> stats = new HashMap<>();
        for (GroupedIncomingEventStats counter : counters) {
            String key = counter.getGroupField();
            EventStatistics statsItem;
            // Reusing the stored entry merges counters of different event types for one group
            // value. For example, SMS 3 and CALL 7 for key "x" end in one object. Later setCount
            // calls change that object in place, so no second put is needed.
            if (stats.containsKey(key)) {
                statsItem = stats.get(key);
            } else {
                statsItem = new EventStatistics();
                stats.put(key, statsItem);
            }
            EventType type = counter.getEventType();
            long count = counter.getKeyCount();
            // A null group value is kept as a null key, which HashMap allows.
            statsItem.setCount(type, count);
        }
        return new StatsResponse<>(stats, Function.identity());
    }
}
