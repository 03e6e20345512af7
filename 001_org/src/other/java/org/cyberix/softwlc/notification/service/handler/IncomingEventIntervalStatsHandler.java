/*
 * Builds per-interval statistics of incoming events. The DAO returns counters per interval number
 * and event type for the converted filter and the requested step. Each interval number is turned
 * into the start instant of its interval. Counters sharing an instant are merged into one
 * EventStatistics holding a count per event type. The map is returned with
 * JsonUtils::encodeDateTime passed for its Instant keys.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.softwlc.notification.database.jooq.IncomingEventsDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.event.EventFilter;
import org.cyberix.softwlc.notification.event.EventStatistics;
import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetEventIntervalStatsRequest;
import org.cyberix.softwlc.notification.event.IncomingEventFilter;
import org.cyberix.softwlc.notification.object.event.IntervalIncomingEventStats;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.stats.StatsResponse;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.springframework.stereotype.Component;

/**
 * Обработчик запроса на получение статистики событий за указанный интервал времени.
 */
@Component
public class IncomingEventIntervalStatsHandler
        extends SyncRequestHandler<GetEventIntervalStatsRequest, StatsResponse<Instant, EventStatistics>> {

    private final IncomingEventsDao incomingEventsDao;

    /**
     * Создает экземпляр обработчика запроса на получение статистики событий за указанный интервал времени
     *
     * @param database подключение к БД
     */
    public IncomingEventIntervalStatsHandler(NgwDatabase database) {
        this.incomingEventsDao = database.getIncomingEventDao();
    }

    @Override
    protected StatsResponse<Instant, EventStatistics> process(RequestContext<GetEventIntervalStatsRequest, ?> context) {
        GetEventIntervalStatsRequest request = context.getRequest();
        EventFilter eventFilter = request.getFilter();
        Duration step = request.getStep();
        IncomingEventFilter incomingEventFilter = eventFilter.toIncomingEventFilter();
        List<IntervalIncomingEventStats> counters = incomingEventsDao.getIntervalStats(incomingEventFilter, step);
        Map<Instant, EventStatistics> statisticsMap = new HashMap<>();
        for (IntervalIncomingEventStats counter : counters) {
            // номер интервала переводится во время его начала
            Instant time = Instant.ofEpochSecond(counter.getTime() * step.getSeconds());
            // Looking up the instant first lets SMS, CALL and CALL_COMPLETION counters of the same
            // interval fill one statistics object. The put is needed for a new entry and is
            // harmless for an existing one.
            EventStatistics eventStatistics = statisticsMap.get(time);
            if (eventStatistics == null) {
                eventStatistics = new EventStatistics();
            }
            counterToStatistics(counter, eventStatistics);
            statisticsMap.put(time, eventStatistics);
        }
        return new StatsResponse<>(statisticsMap, JsonUtils::encodeDateTime);
    }

    /**
     * Sets, not adds, the count of the counter's event type on the given statistics and returns
     * it. A second counter with the same instant and type overwrites the first. A null event type
     * throws NullPointerException at the switch.
     */
    private EventStatistics counterToStatistics(IntervalIncomingEventStats counter, EventStatistics eventStatistics) {
        int count = counter.getKeyCount();
        EventType eventType = counter.getEventType();
        switch (eventType) {
            case SMS: {
                eventStatistics.setSmsCount(count);
                break;
            }
            case CALL: {
                eventStatistics.setCallCount(count);
                break;
            }
            case CALL_COMPLETION: {
                eventStatistics.setCallCompletionCount(count);
                break;
            }
        }
        return eventStatistics;
    }

    /**
     * Cancelling has no effect on this handler.
     */
    @Override
    public void cancel(RequestContext<GetEventIntervalStatsRequest, StatsResponse<Instant, EventStatistics>> requestContext) {
        // NOP
    }
}
